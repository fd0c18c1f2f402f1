package win.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * <b>Title:</b> WIN: File Permissions, Versions, Sizes, etc V3
 * </p>
 * <p>
 * <b>Description:</b> This collector obtains the following information for the files or directories specified in the FILENAME
 * parameter. The information returned by this collector is added to the WIN_FILES_V3 table, as well as the WIN_FILE_PERMS_V3
 * table. <li>File Permissions</li> <li>All of the permissions, per user, for the object</li> <b>Version Information</b> The
 * version string of the file as returned by VersionInfo.exe. <b>File Size</b> <b>File Timestamp (Last Modification)</b> Based on
 * the lastModified method of java.io.File.<br/>
 * <br/>
 * This collector scans for only the files and directories provided as input parameters. A path without wildcards, for example
 * "C:\dir\file.doc", is scanned as given. A path ending in "\*" scans the directory and all of its sub-directories, a path ending
 * in "\*.*" scans the entries of the directory, and a single leading or trailing wildcard in the file name (for example
 * "C:\dir\*.log") scans the matching entries of the directory. <br/>
 * <br/>
 * <b>Limitations:</b> Files are passed to FilePerms.exe in batches that keep the command line below 32000 characters.<br/>
 * <br/>
 */
public class FilePermsV3 extends CollectorV2 {
	private final String RUNNING_COLLECTOR_NAME;
	{
		this.RUNNING_COLLECTOR_NAME = RuntimeHelper.getRunningCollectorName(this);
	}

	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	private static final String EXECUTE_METHOD_NAME = "executeV2";
	private static final String[] COMPATIBLE_OS = { "Windows" };

	private static final String FILEPERM_EXECUTABLE = "FilePerms.exe";
	private final String FILEPERM_COMMAND = "scripts\\" + RUNNING_COLLECTOR_NAME + "\\" + FILEPERM_EXECUTABLE;
	private static final String PARTITION_EXECUTABLE = "PartInfo.exe";
	private final String PARTITION_COMMAND = "scripts\\" + RUNNING_COLLECTOR_NAME + "\\" + PARTITION_EXECUTABLE;
	private static final String VERSION_EXECUTABLE = "VersionInfo.exe";
	private final String VERSION_COMMAND = "scripts\\" + RUNNING_COLLECTOR_NAME + "\\" + VERSION_EXECUTABLE;

	private static final int RELEASE = 1;
	private static final String[] TABLENAME = { "WIN_FILES_V3", "WIN_FILE_PERMS_V3" };

	private static final String PARAMETER_FORCE_32_BIT = "FORCE_32_BIT";

	private static final String PARAMETER_FILENAME = "FILENAME";
	private static final String PARAMETER_SCAN_LOCAL = "SCAN_LOCAL";
	private static final String PARAMETER_SCAN_REMOTE = "SCAN_REMOTE";
	private static final String[] PARAMETERS = { PARAMETER_FILENAME, PARAMETER_SCAN_LOCAL, PARAMETER_SCAN_REMOTE,
			PARAMETER_FORCE_32_BIT };
	private static final String DESCRIPTION = "Description: Returns all user permissions and version information associated with the directories and files specified as parameters.\n"
			+ "Commands: PartInfo.exe, VersionInfo.exe, FilePerms.exe\n"
			+ "Default Parameters:\n"
			+ "Parameter Name:\n"
			+ "SCAN_LOCAL Default Value: 1 (true)\n"
			+ "SCAN_REMOTE Default Value: 1 (true)";
	private static final short TRUE = (short) 1;
	private static final short FALSE = (short) 0;

	private static final CollectorTable.Column[][] TABLE_DEFINITION = {
			{ new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256), new CollectorTable.Column("TIMESTAMP", Types.TIMESTAMP, 0),
					new CollectorTable.Column("VERSION", Types.VARCHAR, 32), new CollectorTable.Column("SIZE", Types.BIGINT, 0),
					new CollectorTable.Column("MS_API_ERROR_CODE", Types.INTEGER, 0),
					new CollectorTable.Column("EXISTS", Types.SMALLINT, 0) },
			{ new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256), new CollectorTable.Column("USER_NAME", Types.VARCHAR, 1024),
					new CollectorTable.Column("PERMS_TYPE", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_READ_DATA", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_WRITE_DATA", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_APPEND_DATA", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_READ_EA", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_WRITE_EA", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_EXECUTE", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_DELETE_CHILD", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_READ_ATTRIBUTE", Types.SMALLINT, 0),
					new CollectorTable.Column("FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0),
					new CollectorTable.Column("DELETE", Types.SMALLINT, 0), new CollectorTable.Column("READ_CONTROL", Types.SMALLINT, 0),
					new CollectorTable.Column("WRITE_DAC", Types.SMALLINT, 0),
					new CollectorTable.Column("WRITE_OWNER", Types.SMALLINT, 0), new CollectorTable.Column("SYNCHRONIZE", Types.SMALLINT, 0),
					new CollectorTable.Column("MS_API_ERROR_CODE", Types.INTEGER, 0)
			} };

	// partition return codes
	private static final String PART_ERROR_IND = "ERROR:";
	private static final int PART_RET_FAILURE = -1; /* api call failure */
	private static final int PART_RET_MODE = -2; /* std output mode failure */
	private static final int PART_API_ERROR = 1; /* error code in API */
	private static final int PART_ALLOC_BUFFER = 2; /* memory alloc error */

	// version return codes
	private static final int VER_RET_FAILURE = -1; /* api call failure */
	private static final int VER_RET_MODE = -2; /* std output mode failure */
	private static final int VER_RET_MEM_ERROR = -3; /* memory alloc error occurred */
	private static final int VER_API_ERROR = 1; /* error code in API */
	private static final int VER_GENERAL_ERROR = 2; /* unable to get file version info */
	private static final String REMOTE = "DRIVE_REMOTE";
	// max command line string length
	private static final int MAX_STRING_LEN = 32000;

	// file perm output indicators
	private static final String FILE_IND = "FILE:";
	private static final String USER_COUNT_IND = "USER_COUNT:";
	private static final String USER_IND = "USER:";
	private static final String PERMISSION_IND = "PERMISSION:";
	private static final String ERROR_IND = "ERROR:";
	private static final String EXPLICIT_ERROR_IND = "EXPLICIT_ERROR:";
	private static final String END_OF_PERMS = "END_OF_PERMS";
	
	//General error code
	private static final int RET_MODE = 1;
	
	//Warning codes
	private static final int WARN_MEMERR = 2;
	private static final int WARN_NODACL = 3;
	private static final int WARN_INVALIDSID = 4;
	private static final int WARN_INVALIDACE = 5;
	private static final int WARN_NOUSERS = 7;
	
	//API codes and calls
	private static final int API_EFFRIGHTS = 11;
	private static final String EFFRIGHTS = "GetEffectiveRightsFromAcl";
	private static final int API_EXPRIGHTS = 18;
	private static final String EXPRIGHTS = "GetExplicitRightsFromAcl";
	private static final int API_ACL = 12;
	private static final String ACL = "GetAclInformation";
	private static final int API_ACE = 13;
	private static final String ACE = "GetAce";
	private static final int API_ACLOOKUP = 14;
	private static final String ACLOOKUP = "LookupAccount";
	private static final int API_SIDLOOKUP = 15;
	private static final String SIDLOOKUP = "LookupAccountSid";
	private static final int API_FILESEC = 16;
	private static final String FILESEC = "GetFileSecurity";
	private static final int API_SECDESDACL = 17;
	private static final String SECDESDACL = "GetSecurityDescriptorDacl";
	
	// file version
	private static final String VERSION_IND = "VERSION:";

	//Environment variables check
	private static final String ENV_COMMAND = "cmd /C set";

	private static final String WOW64_DIRECTORY = "SysWOW64";
	
	// method names
	private static String METHOD_GETENVIRONVARS = "getEnvironVars";
	private static String METHOD_GETFILENAMES = "getFileNames";
	private static String METHOD_GETPARTINFO = "getPartitionInfo";
	private static String METHOD_GETFILEVER = "getFileVersion";
	private static String METHOD_PARSEPERM = "parsePermissionsForCommand";

	// wrapper classes of shorts and long
	private static final Short FILE_EXISTS = new Short((short) 1);
	private static final Short FILE_NOTEXISTS = new Short((short) 0);
	private static final Long API_ERROR_0 = new Long(0);
	private static final Long API_ERROR__1 = new Long(-1);

	// parameter data values
	private boolean scanLocal = true;
	private boolean scanRemote = true;
	private Vector scanFilesParam;
	private Vector[] columns;
	private Logger log = new Logger(this);
	private boolean isForce32Bit = false;

	// **************************************************************************

	/**
	 * Returns the name of the operating system for which this collector is implemented
	 * 
	 * @return The name of the operating system for which this collector is
	 *         implemented
	 * 
	 */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	/**
	 * Returns the version number of this collector
	 * 
	 * @return The version number of this collector
	 * 
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * This method returns the description of this collector
	 * 
	 * @return The description of this collector
	 * 
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * This methods returns the tables used to store data
	 * 
	 * @return An array of tables
	 * 
	 */
	public CollectorTable[] getTables() {
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	/**
	 * This method returns a Vector teh defines the parameters of the collector.
	 * 
	 * @return Vector of defined parameters
	 * 
	 */
	public Vector getParameters() {
		Vector params = new Vector();
		params.addAll(Arrays.asList(PARAMETERS));
		return params;
	}

	/**
	 * This method instantiates the (static) Vector version of Table Definitions
	 */
	private Vector[] initTables(Message[] messages) {
		// Initialize defined tables
		Vector[] mCols = new Vector[TABLENAME.length];
		CollectorTable[] tables = getTables();

		for (int i = 0; i < TABLENAME.length; i++) {
			messages[i] = new Message(TABLENAME[i]);
			mCols[i] = tables[i].getColumns();
			String[] colNames = new String[mCols[i].size()];

			// move column names to String array
			for (int j = 0; j < mCols[i].size(); j++) {
				colNames[j] = ((CollectorTable.Column) mCols[i].elementAt(j)).getName();
			}

			// Create Data Vector and populate with column names
			messages[i].getDataVector().addElement(colNames);
		}

		return mCols;
	}

	/**
	 * This method parses the input parameters to see if they are valid and then populates the filename and boolean data
	 * structures.
	 * 
	 * @throws CollectorException
	 * 
	 */
	private void parseParameters() throws CollectorException {
		// Resets both flags before parsing so a repeated run does not keep the previous run's
		// values. FILENAME is required; the three flags default to true, true and false.
		scanLocal = true;
		scanRemote = true;
		ParameterParser pp = new ParameterParser(this);
		Hashtable params = pp.parseParameters(new CollectorParameter[] {
				new CollectorParameter(PARAMETER_FILENAME, this, 1, 0, 10, null),
				new CollectorParameter(PARAMETER_SCAN_LOCAL, this, 0, 1, 11, new Boolean(true)),
				new CollectorParameter(PARAMETER_SCAN_REMOTE, this, 0, 1, 11, new Boolean(true)),
				new CollectorParameter(PARAMETER_FORCE_32_BIT, this, 0, 1, 11, new Boolean(false)) });
		isForce32Bit = ((Boolean)((Vector)params.get(PARAMETER_FORCE_32_BIT)).get(0)).booleanValue();
		// get contents of the parameter vectors

		scanFilesParam = ((Vector) params.get(PARAMETER_FILENAME));
		scanLocal = ((Boolean) ((Vector) (params.get(PARAMETER_SCAN_LOCAL))).get(0)).booleanValue();
		scanRemote = ((Boolean) ((Vector) (params.get(PARAMETER_SCAN_REMOTE))).get(0)).booleanValue();
	}

	/**
	 * This takes all the partitions reported by PartInfo.exe and maps them to String arrays
	 * 
	 * @return Vector String arrays holding the drive letter in index 0 and the type of drive in index 1
	 * @throws InterruptedException
	 * @throws MessException 
	 */
	private Vector getPartitionInfo() throws InterruptedException, MessException {
		// Returns one {upper-case drive letter, drive type} pair per PartInfo.exe line of the form
		// "c:~TYPE". It is called only when either local or remote scanning is switched off.
		entry(this, METHOD_GETPARTINFO);
		log.info("--- Obtainig information about partitions ---");
		BufferedReader stdout = null;
		String parseLine;
		Process partProc = null;

		Vector fileResults = new Vector();

		try {
			partProc = RuntimeHelper.exec(PARTITION_EXECUTABLE, this, isForce32Bit);
			stdout = new BufferedReader(new InputStreamReader(partProc.getInputStream(), "UNICODE"));
		} catch (IOException e) {
			stackTrace(e, this, METHOD_GETPARTINFO);
			exit(this, METHOD_GETPARTINFO);
			throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
					"An error occurred attempting to run the following executable file: {0}.",
					new Object[] { PARTITION_COMMAND }));
		}

		StringTokenizer st;
		String[] tuple;
		String errorString = null;
		try {
			// check output mode of output from process
			stdout.read();

			// get the partition information
			log.debug("PartInfo.exe stdout: ");
			while ((parseLine = stdout.readLine()) != null) {
				log.debug(parseLine);

				// spaces in the beginning, bypass
				if (parseLine.trim().equals("")) {
					continue;
				}

				// check for error
				if (parseLine.startsWith(PART_ERROR_IND)) {
					errorString = parseLine.substring(PART_ERROR_IND.length()); // get
					// the
					// error
					break;
				}

				// tokenize the result received and put it into the vector
				st = new StringTokenizer((parseLine.trim()), "~");

				// put back the data parsed into an array in a vector
				tuple = new String[2];
				tuple[0] = st.nextToken().substring(0, 1).toUpperCase(); // force upper case of partition
				// identifier (i.e. a "c:" as "C")
				tuple[1] = st.nextToken();
				fileResults.add(tuple);
			}

			log.debug("end of PartInfo.exe stdout");

			// Codes are split the same way as in getFileVersion: returnError / 100 is the system
			// error and returnError % 100 selects the message.
			int returnCode = partProc.waitFor();// wait for the thread to
			// complete
			log.debug("return code: " + returnCode);
			if (returnCode != 0) {
				String errorCode = null;
				MessException exception = null;
				switch (returnCode) {
				case PART_RET_FAILURE:
					StringTokenizer errorTokenizer = new StringTokenizer((errorString == null ? "" : errorString.trim()), " ");

					// Get the error code and break it up in order to separate the
					// API error code from the system error code
					int returnError = Integer.parseInt(errorTokenizer.nextToken());
					int systemError = returnError / 100;
					int apiError = returnError % 100;

					// If there is a string at the end, it is the API that has failed
					if (errorTokenizer.hasMoreTokens()) {
						errorCode = errorTokenizer.nextToken();
					}

					switch (apiError) {
					case PART_API_ERROR: // API error
						exception = new MessException(this, errorMessage("HCVHC0017E", COMMON_MESSAGE_CATALOG,
								"An error occurred while running the {0} API in the {1} executable file. "
										+ "The following system error code was returned: {2}.", new Object[] { errorCode,
										PARTITION_COMMAND, new Integer(systemError) }));
						break;
					case PART_ALLOC_BUFFER: // allocate error
						exception = new MessException(this, errorMessage("HCVHC0025E", COMMON_MESSAGE_CATALOG,
								"A memory allocation error occurred in the {0} executable file.",
								new Object[] { PARTITION_COMMAND }));
						break;
					default:
						exception = new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
								"An error occurred attempting to run the following executable file: {0}.",
								new Object[] { PARTITION_COMMAND }));
					}
					break;
				case PART_RET_MODE:
					exception = new MessException(this, errorMessage("HCVHC0016E", COMMON_MESSAGE_CATALOG,
							"An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
							new Object[] { "stdout", PARTITION_COMMAND }));
					break;
				default:
					exception = new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
							"An error occurred attempting to run the following executable file: {0}.",
							new Object[] { PARTITION_COMMAND }));
				}
				throw exception;
			}
		} catch (IOException e) {
			stackTrace(e, this, METHOD_GETPARTINFO);
			throw new MessException(this, errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
					"An error occurred when attempting to read the output from the following executable file: {0}.",
					new Object[] { PARTITION_COMMAND }));
		} finally {
			try {
				if (stdout != null) {
					stdout.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (partProc != null) {
				partProc.destroy();
			}
			log.info("--- Information about partitions obtained ---");
			exit(this, METHOD_GETPARTINFO);
		}
		// now that we have the drive letter (partition), we can scan for it if
		// it is not a remote
		// drive
		return fileResults;
	}

	/**
	 * This gets the file version information using the VersionInfo.exe native process
	 * 
	 * @param fileName
	 *            String the file whose version is queried
	 * @return String the file version
	 * @throws InterruptedException
	 * @throws MessException 
	 */
	private String getFileVersion(String fileName) throws InterruptedException, MessException {
		// Returns the VERSION: text, or null when the tool reported an ERROR: line that resolves
		// to a logged warning (API error or general error). Unexpected output, no output at all, a
		// mode failure or a memory failure throw instead, and that aborts the whole collection.
		entry(this, METHOD_GETFILEVER);

		BufferedReader stdout = null;
		String parseLine;
		Process versionProc = null;
		String versionString = null;

		try {
			try {
				// run the executable
				versionProc = RuntimeHelper.exec(VERSION_EXECUTABLE, new String[] { "\"" + fileName + "\"" }, this, isForce32Bit);
				stdout = new BufferedReader(new InputStreamReader(versionProc.getInputStream(), "UNICODE"));
			} catch (IOException e) {
				stackTrace(e, this, METHOD_GETFILEVER);
				exit(this, METHOD_GETFILEVER);
				throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
						"An error occurred attempting to run the following executable file: {0}.",
						new Object[] { VERSION_COMMAND }));
			}

			String errorString = null;
			try {
				// check output mode of output from process
				stdout.read();

				// get the version information
				log.debug("VersionInfo.exe stdout: ");
				while ((parseLine = stdout.readLine()) != null) {
					if (parseLine.trim().length() == 0) {
						continue;
					} else {
						log.debug(parseLine);
					}

					// check for version or error
					if (parseLine.startsWith(VERSION_IND)) {
						versionString = parseLine.substring(VERSION_IND.length());
					} else if (parseLine.startsWith(ERROR_IND)) {
						errorString = parseLine.substring(ERROR_IND.length());
						break;
					} else {
						exit(this, METHOD_GETFILEVER);

						throw new MessException(this, errorMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG,
								"Unexpected output was returned by the {0} command. The unexpected data was: {1}.", new Object[] {
										VERSION_COMMAND + " " + "\"" + fileName + "\"", parseLine }));
					}
				}
				log.debug("VersionInfo.exe end of stdout");

				if ((versionString == null) && (errorString == null)) {
					exit(this, METHOD_GETFILEVER);
					throw new MessException(this, errorMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG,
							"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
							new Object[] { VERSION_COMMAND + " " + "\"" + fileName + "\"", "Null" }));
				}
			} catch (IOException e) {
				stackTrace(e, this, METHOD_GETFILEVER);
				exit(this, METHOD_GETFILEVER);
				throw new MessException(this, errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
						"An error occurred when attempting to read the output from the following executable file: {0}.",
						new Object[] { VERSION_EXECUTABLE }));
			}

			// The return code is read only after output parsing. An ERROR: line stops reading early,
			// which is enough when the tool writes little else.
			int returnCode = versionProc.waitFor();// wait for the thread to complete
			log.debug("VersionInfo.exe return code: " + returnCode);

			if (returnCode != 0) {

				StringTokenizer errorTokenizer;
				long returnError;
				int systemError;
				int apiError;

				switch (returnCode) {
				case VER_RET_FAILURE:
					errorTokenizer = new StringTokenizer(errorString == null ? "" : errorString.trim(), " ");

					// Get the error code and break it up in order to separate the API error code from the system error code
					returnError = Integer.parseInt(errorTokenizer.nextToken());
					systemError = (int) returnError / 100;
					apiError = (int) returnError % 100;

					String errorCode = null;

					// If there is a string at the end, it is the API that has failed
					if (errorTokenizer.hasMoreTokens()) {
						errorCode = errorTokenizer.nextToken();
					}

					switch (apiError) {
					case VER_API_ERROR:
						logMessage("HCVHC0041W", "com.ibm.jac.msg.CollectorMessages", "An error occurred during the {0} API call in the {1} executable file. The file being processed was {2}. The error code returned was: {3}.", new Object[] { errorCode, VERSION_COMMAND, fileName, new Integer(systemError) }); // If there is an api error, log a warning.
						break;
					case VER_GENERAL_ERROR:
						logMessage("HCVWA0212W", FilePermsV3Messages.CLASS_NAME,
								"An exception occurred when obtaining the version of file: {0}.", new Object[] { fileName });// log warning on
																																// specific
																																// error code
						break;
					default:
						exit(this, METHOD_GETFILEVER);
						throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
								"An error occurred attempting to run the following executable file: {0}.",
								new Object[] { VERSION_EXECUTABLE }));
					}
					break; // switch(returnCode)
				case VER_RET_MODE:
					exit(this, METHOD_GETFILEVER);
					throw new MessException(this, errorMessage("HCVHC0016E", COMMON_MESSAGE_CATALOG,
							"An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
							new Object[] { "stdout", VERSION_EXECUTABLE }));
				case VER_RET_MEM_ERROR:
					exit(this, METHOD_GETFILEVER);
					throw new MessException(this, errorMessage("HCVHC0025E", COMMON_MESSAGE_CATALOG,
							"A memory allocation error occurred in the {0} executable file.",
							new Object[] { VERSION_EXECUTABLE }));
				default:
					exit(this, METHOD_GETFILEVER);
					throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
							"An error occurred attempting to run the following executable file: {0}.",
							new Object[] { VERSION_EXECUTABLE }));
				}
			}

			// This is the last one so we can exit at the end here, instead of
			// copying the above code down here
			exit(this, METHOD_GETFILEVER);
			return versionString;
		} finally {
			try {
				if (stdout != null) {
					stdout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (versionProc != null) {
				versionProc.destroy();
			}
		}
	}

	/**
	 * Gets the modification time of teh file
	 * 
	 * @param inFile
	 *            Windows file object whose time is queried
	 * @return Timestamp The time of last modification
	 */
	private Timestamp getFileModificationTime(File inFile) {
		// Maps a lastModified of 0 (a missing file or an I/O error) to null so the TIMESTAMP
		// column stays empty instead of holding the epoch.
		long lastModified = inFile.lastModified();
		Timestamp timeStamp = new Timestamp(lastModified);
		if (timeStamp.equals(new Timestamp(0))) {
			timeStamp = null;
		}
		return timeStamp;
	}

	/**
	 * Parses the permissions for the next batch of files of the iterator
	 * 
	 * @param itr
	 *            Iterator supplying the FilePerms.exe arguments
	 * @param messages
	 *            Array of message objects
	 * @throws InterruptedException
	 * @throws MessException 
	 */
	
	private void parsePermissionsForCommand(CommandIter itr, Message[] messages) throws InterruptedException, MessException {
		// Runs FilePerms.exe on one batch and turns its line protocol into rows: FILE: starts a
		// file, USER: names the current user, PERMISSION: adds an entry for that user,
		// END_OF_PERMS completes the file, and ERROR:/EXPLICIT_ERROR: carry a code of the form
		// api*100+reason. Any other non-blank line aborts the batch with HCVHC0018E.
		entry(this, METHOD_PARSEPERM);

		String[] cmdArgs = itr.getNext();

		BufferedReader stdout = null;
		String parseLine;
		Process permProc = null;

		try {
			try {
				// run the executable
				log.debug("Running the " + FILEPERM_EXECUTABLE + ": " + itr.getCurrentDisplayString());
				permProc = RuntimeHelper.exec(FILEPERM_EXECUTABLE, cmdArgs, this, isForce32Bit);
				stdout = new BufferedReader(new InputStreamReader(permProc.getInputStream(), "UNICODE"));
			} catch (IOException e) {
				stackTrace(e, this, METHOD_PARSEPERM);
				throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
						"An error occurred attempting to run the following executable file: {0}.",
						new Object[] { itr.getCurrentDisplayString() }));
			}

			List permissions = null;
			Object[] permEntry;
			int permCount = 0;
			long apiError = 0;
			int i;
			int j;
			boolean hasFileError = false;
			boolean endOfPerms = false;
			String fileName = null;
			String prevFileName;
			String userName = null;
			Object[] rowValues;

			try {
				// check output mode of output from process
				stdout.read();

				// now get the permissions
				log.debug("FilePerms.exe stdout: ");
				while ((parseLine = stdout.readLine()) != null) {
					if (parseLine.trim().equals("")) {
						continue;
					} else {
						log.debug(parseLine);
					}

					if (parseLine.startsWith(FILE_IND)) {
						prevFileName = fileName;
						fileName = parseLine.substring(FILE_IND.length());
						permCount = 0;
						permissions = new ArrayList();
						// A new FILE: line while the previous file had an explicit error and no
						// END_OF_PERMS means that file's permissions never finished. It gets a
						// WIN_FILES_V3 row holding only its name and API error code, plus a
						// permission row for the last user seen, if any.
						if (hasFileError && !endOfPerms && prevFileName != null) {
							rowValues = new Object[columns[0].size()]; // previous file failed before its permissions were complete
							rowValues[0] = prevFileName;
							rowValues[4] = new Long(apiError);
							messages[0].getDataVector().addElement(rowValues);
							if (userName != null) {
								rowValues = new Object[columns[1].size()];
								rowValues[0] = prevFileName;
								rowValues[1] = userName;
								rowValues[17] = new Long(apiError);
								messages[1].getDataVector().addElement(rowValues);
							}
						}
						hasFileError = false;
						endOfPerms = false;
						userName = null; // a user seen for the previous file is not this file's
					} else if (parseLine.startsWith(USER_COUNT_IND)) {
						permCount = 0;
					} else if (parseLine.startsWith(USER_IND) && permissions != null) {
						permEntry = null;
						userName = parseLine.substring(USER_IND.length());
						// The API error is reset per user, so a code carried into a permission
						// entry applies only to the user it was reported under.
						apiError = 0;
					} else if (parseLine.startsWith(PERMISSION_IND) && permissions != null) {
						permEntry = new Object[3];
						permEntry[0] = userName;
						permEntry[1] = parseLine.substring(PERMISSION_IND.length());
						permEntry[2] = new Long(apiError);
						permissions.add(permEntry);
						permCount++;
					} else if (parseLine.startsWith(END_OF_PERMS)) {
						endOfPerms = true;
					} else if (parseLine.startsWith(ERROR_IND)) {
						// Reason 7 means no users; the user gets one entry with an empty
						// permission string and error -1. Any other code is logged, and its API
						// part is kept (for example 1103 gives 11) for the entries that follow.
						// Reason 7 arriving before any FILE: line would hit a null permissions
						// list.
						long warnNum = Long.parseLong(parseLine.substring(ERROR_IND.length()));
						switch ((int) warnNum) {
						case WARN_NOUSERS:
							permEntry = new Object[3];
							permEntry[0] = userName;
							permEntry[1] = "";
							permEntry[2] = API_ERROR__1;
							permissions.add(permEntry); // record an empty permission entry for the user
							break;
						default:
							logErrorForCode(warnNum, fileName);
							apiError = warnNum / 100;
						}
					} else if (parseLine.startsWith(EXPLICIT_ERROR_IND)) {
						// Explicit-rights errors mark the file as failed, except reason 7. The API
						// part is stored even for reason 7, where it may be 0.
						long warnNum = Long.parseLong(parseLine.substring(EXPLICIT_ERROR_IND.length()));
						switch ((int) warnNum) {
						case WARN_NOUSERS:
							break;
						default:
							logErrorForCode(warnNum, fileName);
							hasFileError = true;
						}
						// Integer division: 1805 / 100 = 18, the API part of the code.
						apiError = (int) warnNum / 100;
					} else {
						throw new MessException(this, errorMessage("HCVHC0018E", "com.ibm.jac.msg.CollectorMessages",
								"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
								new Object[] { itr.getCurrentDisplayString(), parseLine }));
					}

					// Add perms to vector if end of perms has been read
					if (endOfPerms) {
						endOfPerms = false;
						hasFileError = false; // the file completed, so it gets no truncated-file rows
						File file;
						// A two-character name is a bare drive such as "C:". Without the trailing
						// backslash, File would resolve the drive's current directory instead of
						// its root.
						if (fileName.length() == 2) {
							file = new File(fileName + "\\"); // Add backslash to drives when creating new File
						} else {
							file = new File(fileName);
						}
						rowValues = new Object[columns[0].size()];
						rowValues[0] = fileName;
						rowValues[1] = getFileModificationTime(file);
						// Starts VersionInfo.exe once for every file that completes, so a large
						// batch spawns as many processes as it has files.
						rowValues[2] = getFileVersion(fileName);
						rowValues[3] = new Long(file.length());
						rowValues[4] = API_ERROR_0;
						rowValues[5] = FILE_EXISTS;
						messages[0].getDataVector().addElement(rowValues);

						for (i = 0; i < permissions.size(); i++) {
							permEntry = (Object[]) permissions.get(i);
							String rawPerm = (String) permEntry[1];
							rowValues = new Object[columns[1].size()];
							rowValues[0] = fileName;
							// The == comparison is a reference check: only the literal "" stored
							// for reason 7 matches, and such rows keep null user and permission
							// columns. A non-empty permission is expected as "<type>:<14 flag
							// chars>", for example "0:11000000000000".
							if (!(rawPerm == null || rawPerm == "")) {
								String permType = rawPerm.substring(0, rawPerm.indexOf(":"));
								String perms = rawPerm.substring(rawPerm.indexOf(":") + 1).trim();
								rowValues[1] = permEntry[0];

								// Integer.decode accepts decimal, or hex with a 0x prefix. A
								// permission string without ':' throws
								// StringIndexOutOfBoundsException, and fewer than 14 flag
								// characters throw on charAt.
								rowValues[2] = Integer.decode(permType);
								for (j = 3; j < 3 + 14; j++) {
									rowValues[j] = new Short(perms.charAt(j - 3) == '1' ? TRUE : FALSE);
								}
							}
							// Column 17 (MS_API_ERROR_CODE) is filled even for empty entries, so
							// those rows record -1.
							rowValues[3 + 14] = permEntry[2];
							messages[1].getDataVector().addElement(rowValues);
						}
					}
				}// end of while loop for getting file permission information
				log.debug("End of FilePerms.exe stdout");
				// The same truncated-file handling as at a FILE: line, applied to the last file
				// once output ends. Here the API code goes only on the permission row, and that
				// row is written even when no user was seen.
				if (hasFileError && !endOfPerms && fileName != null) {
					rowValues = new Object[columns[0].size()]; // last file failed before its permissions were complete
					rowValues[0] = fileName;
					messages[0].getDataVector().addElement(rowValues);

					rowValues = new Object[columns[1].size()];
					rowValues[0] = fileName;
					if (userName != null)
						rowValues[1] = userName;
					rowValues[17] = new Long(apiError);
					messages[1].getDataVector().addElement(rowValues);
				}
			} catch (IOException e) {
				stackTrace(e, this, METHOD_PARSEPERM);
				throw new MessException(this, errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
						"An error occurred when attempting to read the output from the following executable file: {0}.",
						new Object[] { FILEPERM_EXECUTABLE }));
			}

			// Waits for the exit code only after stdout is fully read, so the process cannot block
			// on a full pipe. Rows already added for this batch stay in the messages even when the
			// code is nonzero.
			int returnCode = permProc.waitFor();// wait for the thread to complete
			log.debug("FilePerms.exe return code: " + returnCode);
			log.info("Information about specified files obtained");
			if (returnCode != 0) {
				if (returnCode == RET_MODE) {
					throw new MessException(this, errorMessage("HCVHC0016E", COMMON_MESSAGE_CATALOG,
							"An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
							new Object[] { "stdout", FILEPERM_EXECUTABLE }));
				} else {
					throw new MessException(this, errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
							"An error occurred attempting to run the following executable file: {0}.",
							new Object[] { FILEPERM_EXECUTABLE }));
				}
			}

		} finally {
			try {
				if (stdout != null) {
					stdout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (permProc != null) {
				permProc.destroy();
			}
			exit(this, METHOD_PARSEPERM);
		}
	}

	private Message[] internalExecute() throws CollectorException {
		Message[] result;
		try {
			// create the result messages, one per table
			Message[] messages = new Message[TABLENAME.length];

			entry(this, "executeV2");

			// check parameters: if not valid logs error and returns message
			parseParameters();
			// Both flags false would leave nothing to scan, so the run returns a single error
			// message instead of table data.
			if (scanRemote == false && scanLocal == false) {
				return new Message[] { errorMessage("HCVHC0015E", COMMON_MESSAGE_CATALOG,
						"Both the {0} and {1} parameters have been set to 0 (false). At least one must be set to 1 (true).",
						new Object[] { PARAMETERS[1], PARAMETERS[2] }) };
			} else {
				// initialize tables
				columns = initTables(messages);
				Vector devices = null;
				// Partition types are needed only to filter out local or remote drives. When both
				// kinds are scanned, devices stays null, and removeIgnoredFiles is skipped for
				// that reason.
				if (!scanLocal || !scanRemote) {
					devices = getPartitionInfo();
				}

				log.info("--- Obtaining information about specified files ---");
				List notObservedFiles = new ArrayList();
				Vector files = this.getFileNames(devices, notObservedFiles);
				CommandIter itr = new CommandIter(files);
				while (itr.nextExists()) {
					parsePermissionsForCommand(itr, messages);
				}

				// Paths that did not exist after expansion get a row holding only the name and
				// EXISTS = 0.
				if (notObservedFiles != null) {
					for (Iterator itrNop = notObservedFiles.iterator(); itrNop.hasNext();) {
						Object[] rowVal = new Object[columns[0].size()];
						rowVal[0] = itrNop.next();
						rowVal[5] = FILE_NOTEXISTS;
						messages[0].getDataVector().addElement(rowVal);
					}
				}
			}

			return messages;
		} catch (MessException e) {
			result = new Message[] { e.getMess() };
		} catch (LocalizedException e) {
			stackTrace(e, this, "executeV2");
			result = new Message[] { errorMessage(e) };
		} catch (Exception e) {
			stackTrace(e, this, "executeV2");
			result = new Message[] { errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method.  "
							+ "The following exception was not handled: {2}.", new Object[] { this.getClass().getName(),
							"executeV2", e.getClass().getName() }) };
		} catch (Throwable t) {
			stackTrace(t, this, "executeV2");
			result = new Message[] { errorMessage("Unrecoverable error.") };
		} finally {
			exit(this, "executeV2");
		}
		return result;
	}

	public Message[] executeV2() {
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();
		Message[] result;
		try {
			result = internalExecute();
		} catch (CollectorException ex) {
			return ex.getErrorMessages(this);
		} catch (Exception e) {
			stackTrace(e, this, "executeV2");
			exit(this, "executeV2");
			return CollectorException.createErrorMessagesFromException(this, e);
		}
		log.logResultMessages(result);
		return result;
	}

	/**
	 * Looks in the input String for %any% and substitutes any with the environment variable value.
	 * 
	 * @param paths
	 * @throws LocalizedException
	 */
	private void replaceEnvironmentVars(Vector paths) throws LocalizedException {
		// Expands %NAME% terms in place, case-insensitively. A path naming an unknown variable is
		// logged and dropped, and the index is stepped back so the next path is not skipped. A
		// lone '%' with no closing '%' is left as is.
		Hashtable environVars = null;

		// Scan for any % terms between the percent signs
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < paths.size(); i++) {
			String currentPath = (String) paths.elementAt(i);
			while (currentPath.indexOf("%") >= 0) {
				int startPercent = currentPath.indexOf("%");
				int endPercent = currentPath.indexOf("%", startPercent + 1);

				if (endPercent < 0) {
					break;
				}
				// The environment is read through a cmd child process at most once per call, and
				// only when a path actually contains a %...% pair.
				if (environVars == null) {
					environVars = getEnvironVars();
				}
				String var = currentPath.substring(startPercent + 1, endPercent).toUpperCase(); // force the name
				// of the env var to
				// be uppercase (i.e.
				// windir to WINDIR)
				String sub = (String) environVars.get(var);
				if (sub == null) {
					logMessage("HCVHC0038W", "com.ibm.jac.msg.CollectorMessages",
							"An unknown environment variable, {0}, was found in the path of file {1}.", new Object[] { var,
									currentPath });

					paths.remove(i--);
					currentPath = null;
					break;
				} else {
					// Replace the found environment variable in the path with
					// the value of the env. variable

					temp.setLength(0); // free up what was in temp
					if (startPercent > 0) {
						temp.append(currentPath.substring(0, startPercent));
					}
					temp.append(sub).append(currentPath.substring(endPercent + 1));

					currentPath = temp.toString();
				}
			} // Keep parsing the String until all %'s have been replaced

			if (currentPath != null) {
				File parsed = new File(currentPath);
				// check if we are looking at a bare drive (e.g. "C:")
				String path = null;
				// A bare "C:" is kept unresolved, because getAbsolutePath would turn it into the
				// drive's current directory.
				if (parsed.getPath().endsWith(":")) {
					path = parsed.getPath();
				} else {
					path = parsed.getAbsolutePath();
				}
				paths.setElementAt(path, i);
			}
		} // Next File in List
	}

	/**
	 * This method removes files that are not to be processed. Those files are dependant on the following factors: 1) The
	 * collector wants only local or remote files
	 * 
	 * @param files
	 *            Vector paths to be scanned by the collector
	 * @param devices
	 *            Vector partition data (partition name, partition type)
	 */
	private void removeIgnoredFiles(Vector files, Vector devices) {
		// Drops paths on drive kinds that are switched off, comparing the path's first character
		// upper-cased with the drive letters. With remote scanning off, a leading backslash (a UNC
		// path) also counts as remote. Paths given without a drive letter are matched on their
		// first character only.
		Vector invalidDevices = new Vector();
		// get invalid devices according to scanLocal and scanRemote
		// scanLocal = false
		if (scanLocal == false) {
			for (int i = 0; i < devices.size(); i++) {
				// get partition data (partition name, partition type)
				String[] tuple = (String[]) devices.elementAt(i);
				// every partition that is not remote is invalid
				if (!tuple[1].equalsIgnoreCase(REMOTE)) {
					invalidDevices.add(tuple[0]);
				}
			}
		}
		// scanRemote = false
		else if (scanRemote == false) {
			for (int i = 0; i < devices.size(); i++) {
				String[] tuple = (String[]) devices.elementAt(i);
				if (tuple[1].equalsIgnoreCase(REMOTE)) {
					invalidDevices.add(tuple[0]);
				}
			}
			// UNC paths (starting with a backslash) are remote as well
			invalidDevices.add("\\");
		}

		// remove any invalid devices specified in the user data (those that
		// were set to ignore)
		for (int i = 0; i < files.size(); i++) {
			if (invalidDevices.contains(((String) files.elementAt(i)).substring(0, 1).toUpperCase())) {
				logMessage(
						"HCVHC0049W",
						"com.ibm.jac.msg.CollectorMessages",
						"Unable to process the specified file: {0}. The file is located on a {1} file system and processing for that type of file system is not enabled.",
						new Object[] { files.elementAt(i), (scanLocal) ? "Remote" : "Local" });
				files.remove(i--);
			}
		}
	}

	// take the vector of drivers and parse it for incorrect (drop) or
	// modified (complete parsing)

	/**
	 * @param devices 
	 *            Vector the partitions and their types
	 * @param notObserved
	 *            List receiving the paths that do not exist
	 * @return Vector Contains all the paths that was input that the user wants scanned
	 * @throws LocalizedException
	 */
	private Vector getFileNames(Vector devices, List notObserved) throws LocalizedException {

		// Expands wildcard entries into concrete paths. "dir\*" keeps dir itself and queues its
		// children, adding "\*" to subdirectories so they are expanded in turn further down the
		// list. "dir\*.*" is replaced by its entries, and "dir\pre*" or "dir\*suf" by the
		// case-insensitive matches. A '*' before the last backslash, one in the middle of a name,
		// or a second '*' is rejected.
		entry(this, METHOD_GETFILENAMES);
		// clone the contents of the vector so we cannot modify the original
		// vector
		Vector filesToScan = (Vector) scanFilesParam.clone();

		// replace environment vars of type %var%
		replaceEnvironmentVars(filesToScan);

		// remove files that is required to be ignored
		if (!scanLocal || !scanRemote) {
			removeIgnoredFiles(filesToScan, devices);
		}

		String currentPath;
		int starindex;
		int backindex;

		int vecsize = filesToScan.size();
		int slashindex = 0;

		String[] dirList = null;
		// The loop bound is re-read each pass because expansion appends entries; vecsize tracks
		// the end of the list so new children are added after everything already there.
		for (int i = 0; i < filesToScan.size(); i++) {
			currentPath = (String) filesToScan.elementAt(i);
			int strsize = currentPath.length();
			// to deal with paths like \ or C:\
			if ((starindex = currentPath.indexOf("*")) == -1) {
				// A trailing backslash is stripped except on three-character roots such as "C:\".
				if (((backindex = currentPath.lastIndexOf("\\")) == strsize - 1) && strsize != 3) {
					currentPath = currentPath.substring(0, strsize - 1);
					filesToScan.setElementAt(currentPath, i);
				}
			} else {
				slashindex = 0;
				int option = 0;
				if (starindex < (backindex = currentPath.lastIndexOf("\\"))) {
					logMessage("HCVHC0036W", "com.ibm.jac.msg.CollectorMessages",
							"An incorrect value of {0} was specified for the {1} parameter.", new Object[] {
									filesToScan.elementAt(i), PARAMETERS[0] });
					filesToScan.remove(i--);
					vecsize--;
					continue;
				} else {
					if (currentPath.endsWith("\\*")) {
						option = 0;
						slashindex = 1;
					} else if (currentPath.endsWith("\\*.*")) {
						option = 0;
						slashindex = 0;
					} else if (starindex > backindex + 1 && starindex < strsize - 1) {
						logMessage("HCVHC0036W", "com.ibm.jac.msg.CollectorMessages",
								"An incorrect value of {0} was specified for the {1} parameter.", new Object[] {
										filesToScan.elementAt(i), PARAMETERS[0] });
						filesToScan.remove(i--);
						vecsize--;
						continue;
					} else if (starindex < strsize - 1 && currentPath.substring(starindex + 1).indexOf("*") >= 0) {
						logMessage("HCVHC0036W", "com.ibm.jac.msg.CollectorMessages",
								"An incorrect value of {0} was specified for the {1} parameter.", new Object[] {
										filesToScan.elementAt(i), PARAMETERS[0] });
						filesToScan.remove(i--);
						vecsize--;
						continue;
					} else {
						option = 1;
					}
					String dirName;
					// For a backslash at index 2 or less (as in "C:\*"), the backslash is kept so
					// the directory is the drive root and not "C:".
					if (backindex > 2) {
						dirName = currentPath.substring(0, backindex);
					} else {
						dirName = currentPath.substring(0, backindex + 1);
					}

					if (slashindex == 1) { // if it has a \* option
						// replace the string with everything before
						// the
						// last \
						filesToScan.set(i, currentPath.substring(0, backindex));
					} else { // remove this if no slash , to be replaced
						// by
						// file names
						filesToScan.remove(i--);
						vecsize--;
					}

					if (option == 0) {
						// File.list returns null when the directory cannot be read or does not
						// exist; such entries then add nothing and are not reported as missing.
						dirList = (new File(dirName)).list();
					} else if (option == 1) {
						File directory = new File(dirName);
						if (directory.exists()) {
							// For a pattern such as "*.LOG" only the suffix is compared; for
							// "APP*" only the prefix is.
							final String pattern = currentPath.substring(backindex + 1).toUpperCase();
							dirList = directory.list(new FilenameFilter() {
								int starPosition = pattern.indexOf("*");
								File parent = directory;

								public boolean accept(File dir, String name) {
									if (parent.equals(dir)) {
										String upChar = name.toUpperCase();
										if (pattern.startsWith("*")) {
											return upChar.endsWith(pattern.substring(1));
										} else if (pattern.endsWith("*")) {
											return upChar.startsWith(pattern.substring(0, starPosition));
										}
										return false;
									}
									return false;
								}
							});
						} else {
							notObserved.add(dirName);
							dirList = null;
						}
					}

					// now take this list and add them to
					// filesToScan
					if (dirList != null) {
						// essentially, if it was a /* entry
						if (slashindex == 1) {
							for (int j = 0; j < dirList.length; j++) {
								String childName = currentPath.substring(0, backindex + 1) + dirList[j];
								File childFile = new File(childName);
								if ((childFile.exists()) && (childFile.isDirectory())) {
									childName = childName + "\\*";
									filesToScan.add(vecsize, childName);
								} else {
									filesToScan.add(vecsize, childName);
								}
								vecsize++;
							}
						} else {
							for (int j = 0; j < dirList.length; j++) {

								filesToScan.add(vecsize, currentPath.substring(0, backindex + 1) + dirList[j]);

								vecsize++;
							}
						}
					}
				}
			}
		}
		// Only existing paths reach FilePerms.exe. The rest are logged and handed back through
		// notObserved, so they still produce a row.
		Vector result = new Vector();
		// remove invalid files from the list in order to make sure that we do
		// not backslash on them unneccesarily
		for (Iterator itr = filesToScan.iterator(); itr.hasNext();) {
			String fl = (String) itr.next();
			File checkFile = new File(fl);
			if (checkFile.exists()) {
				result.add(fl);
			} else { // this file does not exist
				notObserved.add(fl);
				logMessage("HCVHC0011W", "com.ibm.jac.msg.CollectorMessages", "File {0} does not exist.",
						new Object[] { checkFile.getAbsolutePath() });
			}
		}

		exit(this, METHOD_GETFILENAMES);
		return result;
	}

	/**
	 * Splits a FilePerms.exe code as api*100 + reason. For example 1612 gives reason 12
	 * (GetAclInformation) with API error 16. Reasons 2-5 log their own warning; unknown reasons
	 * log a generic one and return.
	 */
	private void logErrorForCode(long warnNum, String fileName) {
		entryExit(this, "logErrorForCode");
		int errNum = (int) (warnNum % 100);
		int api = (int) (warnNum / 100);
		String apiCall = null;

		switch (errNum) {
		case WARN_NODACL:
			logMessage("HCVHC0046W", "com.ibm.jac.msg.CollectorMessages",
					"A security descriptor without a DACL was found while obtaining the file permissions for file {0}.",
					new Object[] { fileName });
			break;
		case WARN_INVALIDSID:
			logMessage("HCVHC0047W", "com.ibm.jac.msg.CollectorMessages",
					"An incorrect SID was encountered while obtaining the file permissions for file {0}.",
					new Object[] { fileName });
			break;
		case WARN_INVALIDACE:
			logMessage("HCVHC0048W", "com.ibm.jac.msg.CollectorMessages",
					"An unknown ACE type was encountered while obtaining the file permissions for file {0}.",
					new Object[] { fileName });
			break;
		case WARN_MEMERR:
			logMessage("HCVHC0051W", "com.ibm.jac.msg.CollectorMessages",
					"A memory allocation error occurred in the {0} executable file. The file being processed was: {1}.", new Object[] {
							FILEPERM_COMMAND, fileName });
			break;
		case API_EFFRIGHTS:
			apiCall = EFFRIGHTS;
			break;
		case API_EXPRIGHTS:
			apiCall = EXPRIGHTS;
			break;
		case API_ACL:
			apiCall = ACL;
			break;
		case API_ACE:
			apiCall = ACE;
			break;
		case API_ACLOOKUP:
			apiCall = ACLOOKUP;
			break;
		case API_SIDLOOKUP:
			apiCall = SIDLOOKUP;
			break;
		case API_FILESEC:
			apiCall = FILESEC;
			break;
		case API_SECDESDACL:
			apiCall = SECDESDACL;
			break;
		default:
			logMessage("HCVHC0050W", "com.ibm.jac.msg.CollectorMessages",
					"An error occurred attempting to run the {0} executable file. The file being processed was: {1} file.",
					new Object[] { FILEPERM_COMMAND, fileName });
			return;
		}
		if (apiCall != null) {
			logMessage("HCVHC0041W", "com.ibm.jac.msg.CollectorMessages",
					"An error occurred during the {0} API call in the {1} executable file. The file being processed was {2}. The error code returned was: {3}.",
					new Object[] { apiCall, FILEPERM_COMMAND, fileName, new Integer(api) });
		}
	}

	private Hashtable getEnvironVars() throws LocalizedException {
		entry(this, METHOD_GETENVIRONVARS);
		Hashtable vars = new Hashtable();
		Process proc = null;
		BufferedReader streamReader = null;
		String command = ENV_COMMAND;
		// Under forced 32-bit mode on a 64-bit system, the command is run from the WOW64 system
		// directory so the variables match a 32-bit view.
		if (RuntimeHelper.is64BitArchitecture() && isForce32Bit) {
			String systemRoot = ParameterParser.getEnvVariables().getProperty("SYSTEMROOT");
			if (systemRoot != null) {
				command = systemRoot + File.separator + WOW64_DIRECTORY + File.separator + command;
			}
		}
		try {
			// run the executable to get environment vars
			proc = Runtime.getRuntime().exec(command);

			streamReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

		} catch (IOException e) {
			stackTrace(e, this, METHOD_GETENVIRONVARS);
			exit(this, METHOD_GETENVIRONVARS);
			throw new LocalizedException("HCVHC0006E", "com.ibm.jac.msg.CollectorMessages",
					"An error occurred running the {0} command.", new Object[] { ENV_COMMAND });
		}

		String parseLine = "";
		String environVar;
		try {
			// read the environment variables
			while ((parseLine = streamReader.readLine()) != null) {
				// skip any rows that are entirely blank
				environVar = parseLine.trim();
				if (environVar.length() == 0) {
					continue;
				}
				int divider = environVar.indexOf("=");
				// Each line must be NAME=value with a non-empty name; anything else fails the
				// whole expansion. Names are upper-cased to match the lookup in
				// replaceEnvironmentVars.
				if (divider <= 0) {
					throw new LocalizedException("HCVHC0018E", "com.ibm.jac.msg.CollectorMessages",
							"Unexpected output was returned by the {0} command. The unexpected data was: {1}.", new Object[] {
									ENV_COMMAND, environVar });
				}
				String var = environVar.substring(0, divider).toUpperCase();
				String value = environVar.substring(divider + 1);
				vars.put(var, value);
			}

			return vars;
		} catch (IOException e) {
			stackTrace(e, this, METHOD_GETENVIRONVARS);
			throw new LocalizedException("HCVHC0007E", "com.ibm.jac.msg.CollectorMessages",
					"An error occurred while reading the output from the {0} command.", new Object[] { ENV_COMMAND });
		} finally {
			try {
				if (streamReader != null) {
					streamReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (proc != null) {
				proc.destroy();
			}

			exit(this, METHOD_GETENVIRONVARS);
		}
	}

	/**
	 * Carries a ready error Message up to internalExecute, where it becomes the run's only result.
	 */
	static class MessException extends Exception {
		private static final long serialVersionUID = 1L;
		private Message mess;
		private final FilePermsV3 owner;

		MessException(FilePermsV3 parent, Message mess) {
			this.owner = parent;
			this.mess = mess;
		}
		Message getMess() {
			return this.mess;
		}
	}

	/**
	 * Splits the file list into FilePerms.exe argument batches, each within the command-line
	 * limit, and remembers the last batch's command line for messages.
	 */
	class CommandIter {
		private List files;
		private int total;
		private int count;
		private StringBuffer displayStr = new StringBuffer(FILEPERM_COMMAND);

		CommandIter(List paths) {
			files = paths;
			total = paths.size();
		}

		boolean nextExists() {
			return count < total;
		}

		/**
		 * Packs paths into one batch until the next quoted argument would push the counted length
		 * past MAX_STRING_LEN; each argument is counted at its length plus 3 (a separating space
		 * and 2 spare). A single path too long to fit on its own yields an empty batch and leaves
		 * count unchanged, so nextExists stays true and the calling loop never ends.
		 */
		String[] getNext() {
			if (!nextExists())
				return null;
			List temp = new ArrayList();
			// Cuts the display string back to the bare command so each batch shows only its own
			// arguments.
			displayStr.setLength(FILEPERM_COMMAND.length());
			String nextFile;
			StringBuffer argument = new StringBuffer();
			int commandLength = displayStr.length();
			while (commandLength < MAX_STRING_LEN && count < total) {
				nextFile = (String) files.get(count);
				argument.setLength(0);
				argument.append("\"").append(nextFile);
				// Windows argument parsing treats a backslash right before a double quote as an
				// escape, so a path such as "C:\" would swallow its closing quote; the added space
				// keeps the quote a real terminator.
				if (nextFile.endsWith("\\")){
					// need to add one space to avoid closing double quote to be escaped
					argument.append(' ');
				}
				argument.append("\"");
				int argLength = argument.length() + 3; // allow for space and
				// 2 as safeguard
				if (commandLength + argLength > MAX_STRING_LEN) {
					break;
				} else {
					temp.add(argument.toString());
					displayStr.append(' ').append(argument.toString());
					commandLength += argLength;
					++count;
				}
			}
			String[] com = new String[temp.size()];
			System.arraycopy(temp.toArray(), 0, com, 0, temp.size());
			return com;
		}

		String getCurrentDisplayString() {
			return new String(displayStr);
		}
	}
}
