/*
 * Drives FilePermsV3 end to end through executeV2, with parameters built the way the framework
 * builds them. It checks both result tables, the warnings written to standard error and the tool
 * command lines logged to standard output. The run helper refills the out and err fields on every
 * call, so a log assertion always reads the latest run. The helpers skip each table's column-name
 * row: fileNames and fileRow read the first message, and permissions reads the second.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the collector as the framework does, against the tool stand-ins in stubs/. */
public class FilePermsV3Test
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Captured standard output and error of the most recent run call.
     */
    private String out;
    private String err;

    @Test
    public void definitionNamesParametersAndTables()
    {
        FilePermsV3 collector = new FilePermsV3();
        assertEquals(Arrays.asList("Windows"), Arrays.asList(collector.getCompatibleOS()));
        assertEquals(1, collector.getReleaseNumber());
        assertTrue(collector.getDescription().contains("FilePerms.exe"));
        assertEquals(Arrays.asList("FILENAME", "SCAN_LOCAL", "SCAN_REMOTE", "FORCE_32_BIT"), collector.getParameters());
        CollectorTable[] tables = collector.getTables();
        assertEquals("WIN_FILES_V3", tables[0].getName());
        // The file table has six columns and the permission table eighteen. The permissions helper
        // relies on this layout.
        assertEquals(6, tables[0].getColumns().size());
        assertEquals("WIN_FILE_PERMS_V3", tables[1].getName());
        assertEquals(18, tables[1].getColumns().size());
        assertEquals("SYNCHRONIZE", ((CollectorTable.Column) tables[1].getColumns().get(16)).getName());
    }

    @Test
    public void explicitPathsGiveFileRowsVersionsAndPermissions() throws Exception
    {
        File plain = temp.newFile("plain.txt");
        Files.write(plain.toPath(), "hello".getBytes("US-ASCII"));
        // These POSIX permissions decide the owner, group and Everyone rows checked below.
        Files.setPosixFilePermissions(plain.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        // a fixed version block: signature 0xFEEF04BD, structure version, then file version 5.2.3.7
        File versioned = temp.newFile("tool.dll");
        Files.write(versioned.toPath(), new byte[] { 'M', 'Z', (byte) 0xBD, 0x04, (byte) 0xEF, (byte) 0xFE, 0, 0, 1, 0,
            2, 0, 5, 0, 7, 0, 3, 0 });
        Files.setPosixFilePermissions(versioned.toPath(), PosixFilePermissions.fromString("rwxr-x--x"));
        // The missing file is never created, so its row shows 0 in column 5 and the run warns with
        // HCVHC0011W instead of failing.
        String missing = new File(temp.getRoot(), "missing.txt").getPath();

        Message[] result = run(new FilePermsV3(), "FILENAME=" + plain, "FILENAME=" + versioned, "FILENAME=" + missing);

        Object[] plainRow = fileRow(result, plain.getPath());
        // Column 2 holds the version, null for a file without a version block. Columns 3 to 5 hold
        // 5, the byte count of "hello", then 0, then 1 for an existing file. Column 1 is only
        // checked to be set.
        assertNull(plainRow[2]);
        assertEquals(Arrays.asList(new Long(5), new Long(0), new Short((short) 1)), Arrays.asList(plainRow).subList(3, 6));
        assertTrue(plainRow[1] != null);
        assertEquals("5.2.3.7", fileRow(result, versioned.getPath())[2]);
        assertEquals(new Short((short) 0), fileRow(result, missing)[5]);
        assertTrue(err.contains("HCVHC0011W"));

        // Owner and group names are read from the file system, so the expected rows hold under any
        // account.
        String owner = Files.getOwner(plain.toPath()).getName();
        String group = Files.readAttributes(plain.toPath(), PosixFileAttributes.class).group().getName();
        assertEquals(Arrays.asList(owner + " 0 11111011111001 0", group + " 0 10010001001001 0", "Everyone 0 00000000000000 0"),
            permissions(result, plain.getPath()));
        // tool.dll's Everyone row differs from plain.txt's by a single flag, matching the execute
        // bit that rwxr-x--x grants to others.
        assertEquals("Everyone 0 00000100000000 0", permissions(result, versioned.getPath()).get(2));
    }

    @Test
    public void anExplicitRightsErrorOnACompletedFileIsWarnedAboutAndGivesItsRowsOnce() throws Exception
    {
        // an owner with no account: FilePerms.exe reports a LookupAccountSid error, then completes the file
        File first = temp.newFile("first.txt");
        File last = temp.newFile("last.txt");
        // Both files get the same uid with no account, so the lookup error arises for each, yet
        // each file is listed once with three permission rows.
        Files.setAttribute(first.toPath(), "unix:uid", 54321);
        Files.setAttribute(last.toPath(), "unix:uid", 54321);

        Message[] result = run(new FilePermsV3(), "FILENAME=" + first, "FILENAME=" + last);

        assertEquals(Arrays.asList(first.getPath(), last.getPath()), fileNames(result));
        assertEquals(3, permissions(result, first.getPath()).size());
        // For a file hit by the error, the owner row names UNKNOWN and carries a nonzero error
        // column, while its flags still come through.
        assertEquals("UNKNOWN 0 11111011111001 1332", permissions(result, last.getPath()).get(0));
        assertEquals(3, permissions(result, last.getPath()).size());
        assertTrue(err.contains("HCVHC0041W An error occurred during the LookupAccountSid API call"));
    }

    @Test
    public void wildcardsExpandDirectoriesAndBadPatternsAreDropped() throws Exception
    {
        File dir = temp.newFolder("dir");
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.log").createNewFile();

        Message[] result = run(new FilePermsV3(), "FILENAME=" + dir + "\\*", "FILENAME=" + dir + "\\*.*",
            "FILENAME=" + dir + "\\*.TXT", "FILENAME=" + dir + "\\a*b");

        // the folder itself, from dir\*, and its entries named the Windows way, which do not exist here
        assertEquals(new Short((short) 1), fileRow(result, dir.getPath())[5]);
        // a.txt matches *, *.* and, ignoring case, *.TXT, giving three rows, while b.log matches
        // only the first two. Rows from different patterns are kept rather than merged.
        assertEquals(3, Collections.frequency(fileNames(result), dir + "\\a.txt"));
        assertEquals(2, Collections.frequency(fileNames(result), dir + "\\b.log"));
        assertEquals(new Short((short) 0), fileRow(result, dir + "\\b.log")[5]);
        // The pattern a*b is refused with HCVHC0036W and yields no row, while the other patterns
        // still run.
        assertTrue(err.contains("HCVHC0036W An incorrect value of " + dir + "\\a*b"));
        assertFalse(fileNames(result).contains(dir + "\\a*b"));
    }

    @Test
    public void environmentVariablesAreReplacedAndUnknownOnesDropped() throws Exception
    {
        // %home% resolves although the variable is HOME, so the lookup ignores case. An unknown
        // variable drops its whole path with a HCVHC0038W warning.
        Message[] result = run(new FilePermsV3(), "FILENAME=%home%", "FILENAME=%NO_SUCH_VARIABLE_HERE%/x");

        assertEquals(new Short((short) 1), fileRow(result, System.getenv("HOME"))[5]);
        assertEquals(1, fileNames(result).size());
        assertTrue(err.contains("HCVHC0038W An unknown environment variable, NO_SUCH_VARIABLE_HERE"));
    }

    @Test
    public void switchedOffFileSystemKindsDropTheirPaths() throws Exception
    {
        File file = temp.newFile("local.txt");

        // With local scanning off, a local file is dropped with HCVHC0049W and no row. Turning off
        // only remote scanning leaves the file in.
        Message[] result = run(new FilePermsV3(), "FILENAME=" + file, "SCAN_LOCAL=0");
        assertEquals(0, fileNames(result).size());
        assertTrue(err.contains("HCVHC0049W Unable to process the specified file: " + file
            + ". The file is located on a Local file system"));

        result = run(new FilePermsV3(), "FILENAME=" + file, "SCAN_REMOTE=0");
        assertEquals(new Short((short) 1), fileRow(result, file.getPath())[5]);
    }

    @Test
    public void force32BitRunsTheToolsUnderTheirPlainNames() throws Exception
    {
        // The JVM properties are set to 64-bit amd64 so tools get the _amd64 suffix, and they are
        // restored in finally.
        String arch = System.setProperty("os.arch", "amd64");
        String model = System.setProperty("sun.arch.data.model", "64");
        try
        {
            File file = temp.newFile("f.txt");
            run(new FilePermsV3(), "FILENAME=" + file, "SCAN_REMOTE=0");
            // The launch log shows each command as a list: PartInfo with no argument, and
            // FilePerms with the quoted path.
            assertTrue(out.contains("Launching: [scripts/win.any.FilePermsV3/PartInfo_amd64.exe]"));
            assertTrue(out.contains("Launching: [scripts/win.any.FilePermsV3/FilePerms_amd64.exe, \"" + file + "\"]"));

            // run replaces out, so the checks below read only this second run. With
            // FORCE_32_BIT=1, every tool is launched under its plain name.
            run(new FilePermsV3(), "FILENAME=" + file, "SCAN_REMOTE=0", "FORCE_32_BIT=1");
            assertTrue(out.contains("Launching: [scripts/win.any.FilePermsV3/PartInfo.exe]"));
            assertTrue(out.contains("Launching: [scripts/win.any.FilePermsV3/FilePerms.exe, \"" + file + "\"]"));
            assertTrue(out.contains("Launching: [scripts/win.any.FilePermsV3/VersionInfo.exe, \"" + file + "\"]"));
        }
        finally
        {
            System.setProperty("os.arch", arch);
            System.setProperty("sun.arch.data.model", model);
        }
    }

    @Test
    public void parameterErrorsGiveOneErrorMessage()
    {
        // FILENAME must be given at least once (HCVHC0002E), SCAN_LOCAL takes at most one value
        // (HCVHC0003E), a flag must be 0 or 1 (HCVHC0004E), and turning both scans off is refused
        // as HCVHC0015E. Each case ends the run with a single error message.
        assertEquals("HCVHC0002E", single(run(new FilePermsV3(), "SCAN_LOCAL=1")).getName());
        assertEquals("HCVHC0003E", single(run(new FilePermsV3(), "FILENAME=/", "SCAN_LOCAL=1", "SCAN_LOCAL=1")).getName());
        Message flag = single(run(new FilePermsV3(), "FILENAME=/", "SCAN_LOCAL=2"));
        assertEquals("HCVHC0004E Incorrect value for parameter SCAN_LOCAL specified. Valid values are 0 or 1.", flag.getText());
        Message both = single(run(new FilePermsV3(), "FILENAME=/", "SCAN_LOCAL=0", "SCAN_REMOTE=0"));
        assertEquals("HCVHC0015E", both.getName());
        assertTrue(both.getText().contains("SCAN_LOCAL and SCAN_REMOTE parameters have been set to 0"));
    }

    @Test
    public void toolFailuresGiveOneErrorMessage() throws Exception
    {
        // a collector of another name has no tools of its own under scripts/
        Message cannotStart = single(run(new FilePermsV3() {}, "FILENAME=/", "SCAN_LOCAL=0"));
        // PartInfo.exe is the first tool launched, so its failure is the one reported, named at
        // the end of the error text.
        assertEquals("HCVHC0012E", cannotStart.getName());
        assertTrue(cannotStart.getText().endsWith("PartInfo.exe."));

        // a name with a line break makes FilePerms.exe print a line of no known kind
        File odd = temp.newFile("odd\nname");
        Message unexpected = single(run(new FilePermsV3(), "FILENAME=" + odd));
        // The part after the line break comes back as a line of no known kind. It is quoted in
        // HCVHC0018E, which ends the run.
        assertEquals("HCVHC0018E", unexpected.getName());
        assertTrue(unexpected.getText().endsWith("The unexpected data was: name."));
    }

    @Test
    public void batchesStayUnderTheCommandLineLimit()
    {
        // Each path is 202 to 204 characters, or 204 to 206 once quoted. 400 of them come to about
        // 82,000 characters, which needs at least three batches under 32000, and the test expects
        // exactly three.
        List paths = new ArrayList();
        char[] name = new char[200];
        Arrays.fill(name, 'p');
        for (int i = 0; i < 400; i++)
        {
            paths.add("/" + i + new String(name));
        }
        // CommandIter is an inner class, so it is created on a FilePermsV3 instance.
        FilePermsV3.CommandIter batches = new FilePermsV3().new CommandIter(paths);
        List passed = new ArrayList();
        int count = 0;
        while (batches.nextExists())
        {
            passed.addAll(Arrays.asList(batches.getNext()));
            assertTrue(batches.getCurrentDisplayString().length() < 32000);
            count++;
        }
        assertEquals(3, count);
        assertEquals(400, passed.size());
        // Each argument is the path wrapped in double quotes. The last one matches the last path,
        // and the total of 400 matches the input.
        assertEquals("\"" + paths.get(399) + "\"", passed.get(399));
    }

    private Message[] run(FilePermsV3 collector, String... parameters)
    {
        // Builds the name-to-Vector-of-Strings Hashtable that the framework passes, appending a
        // repeated name's values in order.
        Hashtable values = new Hashtable();
        for (int i = 0; i < parameters.length; i++)
        {
            String name = parameters[i].substring(0, parameters[i].indexOf('='));
            if (!values.containsKey(name))
            {
                values.put(name, new Vector());
            }
            ((Vector) values.get(name)).add(parameters[i].substring(name.length() + 1));
        }
        collector.setParameterValues(values);
        // The standard streams are swapped for buffers during the run and restored in finally,
        // even when executeV2 throws.
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try
        {
            return collector.executeV2();
        }
        finally
        {
            System.setOut(stdout);
            System.setErr(stderr);
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    private static Message single(Message[] result)
    {
        // An error result is a single message whose text is set. Tables have null text.
        assertEquals(1, result.length);
        assertTrue(result[0].getText() != null);
        return result[0];
    }

    private static List fileNames(Message[] result)
    {
        List names = new ArrayList();
        Vector rows = result[0].getDataVector();
        // Starts at 1 because entry 0 of the data vector holds the column names.
        for (int i = 1; i < rows.size(); i++)
        {
            names.add(((Object[]) rows.get(i))[0]);
        }
        return names;
    }

    private static Object[] fileRow(Message[] result, String name)
    {
        // indexOf finds the first row of that name. A missing name gives -1, which maps to the
        // column-name row at index 0.
        return (Object[]) result[0].getDataVector().get(1 + fileNames(result).indexOf(name));
    }

    /** Each permission row of the file as "user type flags error". */
    private static List permissions(Message[] result, String name)
    {
        List rows = new ArrayList();
        Vector data = result[1].getDataVector();
        for (int i = 1; i < data.size(); i++)
        {
            Object[] row = (Object[]) data.get(i);
            if (name.equals(row[0]))
            {
                StringBuffer flags = new StringBuffer();
                // Columns 3 to 16 are the fourteen permission flags, joined without spaces, and
                // column 17 is the error.
                for (int j = 3; j < 17; j++)
                {
                    flags.append(row[j]);
                }
                rows.add(row[1] + " " + row[2] + " " + flags + " " + row[17]);
            }
        }
        return rows;
    }
}
