/*
 * Resolves and launches helper executables kept in a per-collector scripts directory. Every exec
 * overload funnels into getFilteredRuntimePath, which builds scripts/<collector
 * name>/<executable>. When the JVM reports a 64-bit data model on amd64, it inserts an _amd64
 * suffix before the extension, unless the caller opts out or the name matches a filtered suffix.
 * The collector name comes from the caller's class loader, or from the caller's class name when
 * that loader is not a CollectorClassLoader. procPassStringByPipe then feeds UTF-16LE input to a
 * launched process, and one static logger records each launch and each resolved collector name.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class RuntimeHelper
{
    
    /**
     * Inserted before the last dot of an executable name, e.g. FilePerms.exe becomes
     * FilePerms_amd64.exe; getPlatformSuffix also returns it on its own.
     */
    private static final String AMD64_SUFFIX = "_amd64";
    /**
     * First segment of every resolved path; the collector name and the executable name follow it,
     * joined by File.separator.
     */
    private static final String SCRIPTS_DIR = "scripts";

    private static final String OS_ARCH = "os.arch";
    /**
     * JVM property giving the data model as "32" or "64"; it is compared as an exact string, so if
     * the property is absent both is32BitArchitecture and is64BitArchitecture return false.
     */
    private static final String DATA_MODEL_PROPERTY = "sun.arch.data.model";

    private static Logger log = null;

    /**
     * Runs once at class load, so the logger exists before any static method below logs through
     * it; output is also echoed to standard output.
     */
    static
    {
        log = new Logger(null);        
        log.setAppendToStdout(true);
    }
    
	public static Process exec(String exeName, CollectorV2 caller) throws IOException
	{
		return exec(exeName, caller, false);
	}

	public static Process exec(String exeName, CollectorV2 caller, boolean noAMD64Util) throws IOException
	{
		return exec(exeName, (String[])null, caller, noAMD64Util);
	}

	public static Process exec(String exeName, String[] args, CollectorV2 caller)
	  throws IOException
    {
		return exec(exeName, args, caller, false);
	}

    public static Process exec(String exeName, String[] args, CollectorV2 caller, boolean noAMD64Util)
        throws IOException
    {
    	return exec(exeName, args, null, caller, noAMD64Util);
    }

    public static Process exec(String exeName, String[] args, String[] envp, CollectorV2 caller)
    throws IOException
	{
		return exec(exeName, args, envp, caller, false);
	}

	/**
	 * Main array-based launch: cmdArray[0] is the resolved script path and the remaining entries
	 * are args unchanged, so no whitespace splitting happens; a null envp makes the child inherit
	 * this process's environment.
	 */
	public static Process exec(String exeName, String[] args, String[] envp, CollectorV2 caller, boolean noAMD64Util)
	        throws IOException
	{
	    String[] cmdArray = buildCmdArray(exeName, args, caller, noAMD64Util);

	    log.debug("Launching: "+Arrays.asList(cmdArray));
	    return Runtime.getRuntime().exec(cmdArray, envp);
	}

    /**
    * For OSes that require a command line string: runs the collector's script path for the
    * executable, followed by the given arguments.
    */
    protected static Process exec(String exeName, String args, CollectorV2 caller) 
        throws IOException
    {
        // Always applies the amd64 suffix rule, because this variant takes no noAMD64Util flag.
        String runtimeStr = getRuntimePath(exeName, caller);
        if (args != null)
        {
            runtimeStr = runtimeStr + " "+args;
        }
        // Runtime.exec(String) splits the command on whitespace, so the args string becomes
        // separate arguments here rather than one.
        return Runtime.getRuntime().exec(runtimeStr);
    }

	public static void procPassStringByPipe(Process p, String s) throws IOException
	{
		// The string is written raw with no length prefix, so the child must read until the
		// two-byte zero terminator; the stream is left open for further writes.
		OutputStream out = p.getOutputStream();

		// Write the string to the process through its standard input pipe
		// UNICODE is Little Endian
		out.write(s.getBytes("UTF-16LE"));
		// Termination WCHAR '\0'
		out.write(0);
		out.write(0);
		// Pushes buffered bytes to the child now, since it may block waiting for input before this
		// stream is closed.
		out.flush();
	}
	
	private static String[] buildCmdArray(String exeName, String[] args, CollectorV2 caller, boolean noAMD64Util)
	{
	    String arg0 = getRuntimePath(exeName, caller, noAMD64Util);
	    // One slot for the executable plus one per argument; with null args the array holds only
	    // the executable path.
	    String[] cmdArray = new String[(args != null) ? args.length+1 : 1];
	    cmdArray[0] = arg0;       
	    if (args != null)
	    {
	        System.arraycopy(args, 0, cmdArray, 1, args.length);            
	    }
	    return cmdArray;
	}
	
	
	public static String getRuntimePath(String exeName, CollectorV2 caller)
	{
	    return getRuntimePath(exeName, caller, false);
	}
	
	public static String getRuntimePath(String exeName, CollectorV2 caller, boolean noAMD64Util)
	{
	    return getFilteredRuntimePath(exeName, caller, null, noAMD64Util);
	}

	/**
	 * Filter out executables with certain extentions,
	 * as the *_amd64 suffixed binaries cannot be executed.
	 */
	public static String getFilteredRuntimePath(String exeName, CollectorV2 caller, String[] failedBinInstallerprops)
	{
	    return getFilteredRuntimePath(exeName, caller, failedBinInstallerprops, false);
	}

    /**
     * Example: exeName "Tool.exe" with filter {".EXE"} matches case-insensitively, so the result
     * is scripts/<collector>/Tool.exe with no suffix even on 64-bit amd64.
     */
    public static String getFilteredRuntimePath(String exeName, CollectorV2 caller, String[] failedBinInstallerprops, boolean noAMD64Util)
    {
        String execPath = SCRIPTS_DIR + File.separator + getRunningCollectorName(caller) + File.separator;
        boolean bFilteredName = false;
        
        // With a null exeName the filter is skipped and getPlatformExeName returns null, so string
        // concatenation ends the path with the text "null".
        if ((failedBinInstallerprops != null) && (exeName != null))
        {
            String lExeName = exeName.toLowerCase();
            // Stops at the first matching entry; null entries are skipped.
            for (int i = 0; i < failedBinInstallerprops.length && !bFilteredName; i++)
            {
                String inProp = failedBinInstallerprops[i];
                if (inProp != null)
                {
                    bFilteredName = lExeName.endsWith(inProp.toLowerCase());
                }
            }
        }
        
        if (bFilteredName)
        {
            execPath = execPath+exeName;            
        }
        else
        {
            execPath = execPath+getPlatformExeName(exeName, noAMD64Util);        
        }     
        
        return execPath;
    }
    
    private static String getPlatformExeName(String str)
    {
        return getPlatformExeName(str, false);
    }
    
    private static String getPlatformExeName(String str, boolean noAMD64Util)
    {
        String execName = str;        
        if (!noAMD64Util)
        {
            // Both checks are required: a 64-bit JVM on another architecture, or a 32-bit JVM on
            // amd64, keeps the plain name.
            if ((str != null) && is64BitArchitecture() && isAMD64Architecture())
            {
                // insert the suffix before the file extension
                int index = str.lastIndexOf('.');
                // Names without a dot get no suffix, so "tool" stays "tool"; only the last dot
                // counts, so a.b.exe becomes a.b_amd64.exe.
                if (index != -1)
                {
                    execName = str.substring(0, index) + AMD64_SUFFIX + str.substring(index);
                }
            }
        }
        
        return execName;
    }

    public static String getPlatformSuffix()
    {
        return (is64BitArchitecture() && isAMD64Architecture()) ? AMD64_SUFFIX : "";
    }

    public static boolean isX86Architecture()
    {
    	return "x86".equalsIgnoreCase(System.getProperty(OS_ARCH));
    }

    public static boolean isAMD64Architecture()
    {
    	return "amd64".equalsIgnoreCase(System.getProperty(OS_ARCH));
    }
    
    public static boolean is32BitArchitecture()
    {
    	return "32".equals(System.getProperty(DATA_MODEL_PROPERTY));
    }
    
    public static boolean is64BitArchitecture()
    {
    	return "64".equals(System.getProperty(DATA_MODEL_PROPERTY));
    }

    /**
     * Get the collector class name for the currently running collector program
     */
    public static String getRunningCollectorName(CollectorV2 caller)
    {
        // Stays empty when caller is null and RuntimeHelper was not loaded by a
        // CollectorClassLoader; the built path then has two separators in a row after the scripts
        // directory.
        String className = "";       
        ClassLoader   loader = null;
                
        // check if we got passed in a collector
        if(null != caller)
        {
            // use collector classloader
            loader = caller.getClass().getClassLoader();
        }
        else
        {
            // use RuntimeHelper class loader
            loader = RuntimeHelper.class.getClassLoader();
        }
        
        // check if current loader is collector class loader
        if(loader instanceof com.ibm.jac.client.CollectorClassLoader)
        {
            // get the collector name from class loader
            className = ((com.ibm.jac.client.CollectorClassLoader) loader).getCollectorClassName();
        }
        else
        {
            // get the class name of the collector
            className = (null != caller ? caller.getClass().getName() : "");
        }

        // Logged on every path resolution, because each exec and getRuntimePath call reaches here.
        log.debug("Running program embedded in collector: "+className);

        return className;
    }

}
