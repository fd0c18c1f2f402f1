/*
 * Tests RuntimeHelper's rules for finding and launching a collector's tools. These cover the
 * architecture suffix added to a tool name, how arguments reach a launched process, and the bytes
 * written when text is passed through a process's pipe.
 */
package any.common;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

import win.any.FilePermsV3;

/** The launch rules that the collectors rest on; run with stubs/ as working folder. */
public class RuntimeHelperTest
{
    private static final String TOOLS = "scripts/win.any.FilePermsV3/";

    @Test
    public void amd64SuffixGoesBeforeTheExtensionUnlessFilteredOrRefused()
    {
        // setProperty returns the previous value, which is kept so the finally block can restore
        // it for the other tests that read the same properties.
        String arch = System.setProperty("os.arch", "amd64");
        String model = System.setProperty("sun.arch.data.model", "64");
        try
        {
            FilePermsV3 caller = new FilePermsV3();
            assertEquals(TOOLS + "FilePerms_amd64.exe", RuntimeHelper.getRuntimePath("FilePerms.exe", caller));
            // Passing true refuses the suffix even on a 64-bit amd64 JVM, and a name without an
            // extension, like tool, gets none either.
            assertEquals(TOOLS + "FilePerms.exe", RuntimeHelper.getRuntimePath("FilePerms.exe", caller, true));
            assertEquals(TOOLS + "tool", RuntimeHelper.getRuntimePath("tool", caller));
            // Setup.MSI stays unsuffixed under the .msi filter, so the extension match ignores
            // case.
            assertEquals(TOOLS + "Setup.MSI",
                RuntimeHelper.getFilteredRuntimePath("Setup.MSI", caller, new String[] { null, ".msi" }));
            assertEquals("_amd64", RuntimeHelper.getPlatformSuffix());

            // A 32-bit JVM on amd64 gets the plain name, and an architecture other than amd64 gets
            // an empty suffix.
            System.setProperty("sun.arch.data.model", "32");
            assertEquals(TOOLS + "FilePerms.exe", RuntimeHelper.getRuntimePath("FilePerms.exe", caller));
            System.setProperty("sun.arch.data.model", "64");
            System.setProperty("os.arch", "aarch64");
            assertEquals("", RuntimeHelper.getPlatformSuffix());
        }
        finally
        {
            System.setProperty("os.arch", arch);
            System.setProperty("sun.arch.data.model", model);
        }
    }

    @Test
    public void arrayFormKeepsArgumentsWholeAndStringFormSplitsThem() throws Exception
    {
        FilePermsV3 caller = new FilePermsV3();
        // FilePerms.exe answers each argument with a FILE: line
        assertEquals("FILE:a b|FILE:c|",
            fileLines(RuntimeHelper.exec("FilePerms.exe", new String[] { "\"a b\"", "c" }, caller, true)));
        assertEquals("FILE:a|FILE:b|FILE:c|", fileLines(RuntimeHelper.exec("FilePerms.exe", "\"a b\" c", caller)));
    }

    @Test
    public void stringPassedByPipeIsUtf16LittleEndianWithWideTerminator() throws Exception
    {
        // od prints each byte as two hex digits. 'A' traces to 41 00 and 'é' to e9 00,
        // little-endian UTF-16, followed by 00 00 as the terminator.
        Process p = new ProcessBuilder("od", "-An", "-tx1").start();
        RuntimeHelper.procPassStringByPipe(p, "Aé");
        // Closing the pipe ends od's input, so od writes its output and exits.
        p.getOutputStream().close();
        assertEquals("41 00 e9 00 00 00", new String(readAll(p.getInputStream()), "US-ASCII").trim());
    }

    private static String fileLines(Process p) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UNICODE"));
        reader.read();
        StringBuffer lines = new StringBuffer();
        for (String line; (line = reader.readLine()) != null;)
        {
            // Only FILE: lines are kept, each followed by '|', so any other output of the tool
            // does not affect the comparison.
            if (line.startsWith("FILE:"))
            {
                lines.append(line).append('|');
            }
        }
        // The stream is read to its end before waitFor, so the process cannot block on a full
        // output pipe.
        p.waitFor();
        return lines.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
        {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }
}
