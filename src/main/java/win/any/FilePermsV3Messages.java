/*
 * Supplies the English description and the error and warning texts of a Windows file-permissions
 * collector as a ListResourceBundle. Each public String constant is a lookup key, and for message
 * entries the same code also opens the text. getContents hands the static key/text table to the
 * ResourceBundle machinery, which looks entries up by those keys. Numbered placeholders such as
 * {0} and {1} in the texts are left for the caller to fill with object names and file paths.
 */
package win.any;

import java.util.ListResourceBundle;

public class FilePermsV3Messages extends ListResourceBundle
{
    private static final String COPYRIGHT =
        "Example Corp Confidential " +
        "OCO Source Materials" +
        "@(#)11 1.1 src/hc/msg/C/xml/win/any/FilePermsV3Messages.xml, hc.msg, scmweb, 100629a 6/23/10 05:06:35 " +
        "5724-F82 " +
        "(C) Copyright Example Corp. 2003, 2004" +
        " The source code for this program is not published or " +
        "otherwise divested of its trade secrets, irrespective of what has " +
        "been deposited with the U.S. Copyright Office.";

    /**
     * Equals this class's fully qualified name, so it can serve as the base name when the bundle
     * is loaded by name; locale variants would take that name plus a locale suffix.
     */
    public static final String CLASS_NAME = "win.any.FilePermsV3Messages";

    /***************************************************************
    * begin Constant definitions                                     
    **************************************************************/
    public static final String description = "description";
    /**
     * Each constant's value equals its own name, and that value is the key used in contents_;
     * constants ending in E key messages reporting failures.
     */
    public static final String HCVWA0201E = "HCVWA0201E";
    public static final String HCVWA0202E = "HCVWA0202E";
    public static final String HCVWA0203E = "HCVWA0203E";
    public static final String HCVWA0204E = "HCVWA0204E";
    public static final String HCVWA0205E = "HCVWA0205E";
    public static final String HCVWA0206E = "HCVWA0206E";
    public static final String HCVWA0207E = "HCVWA0207E";
    public static final String HCVWA0208E = "HCVWA0208E";
    public static final String HCVWA0209E = "HCVWA0209E";
    public static final String HCVWA0210E = "HCVWA0210E";
    public static final String HCVWA0211E = "HCVWA0211E";
    /**
     * Constants ending in W key the two warning texts, about reading a file's version and about a
     * path lacking a full drive-qualified form.
     */
    public static final String HCVWA0212W = "HCVWA0212W";
    public static final String HCVWA0213W = "HCVWA0213W";

    /***************************************************************
    * end Constant definitions                                       
    **************************************************************/
    
    public Object[][] getContents() {
        // Returns the shared static table itself, not a copy; ListResourceBundle builds its key
        // lookup from it.
        return contents_;
    }

    /**
     * Each row is a {key, text} pair, and ListResourceBundle needs both to be non-null; if a key
     * were repeated, the later row would replace the earlier one. The description text uses \n
     * breaks to list its commands and default parameters, and the trailing comma after the last
     * row is legal Java.
     */
    private static final Object[][] contents_ = 
    {
    	{description,
	        "Description: Returns all user permissions and version "+
            "information associated with the directories and files "+
            "specified as parameters.\nCommands: PartInfo.exe, "+
            "VersionInfo.exe, FilePerms.exe\nDefault "+
            "Parameters:\nParameter Name:\nSCAN_LOCAL Default Value: 1 "+
            "(true)\nSCAN_REMOTE Default Value: 1 (true)"
        },
        {
    		HCVWA0201E,
            "HCVWA0201E An error occurred when allocating the buffer "+
            "used for partition information."
        },
        {
    		HCVWA0202E,
            "HCVWA0202E Logical drive information could not be "+
            "retrieved while obtaining the partition information."
        },
        {
			HCVWA0203E,
            "HCVWA0203E An unexpected error occurred when getting "+
            "object {0} while obtaining the file permissions for file: "+
            "{1}."
        },
        {
			HCVWA0204E,
            "HCVWA0204E An out of memory condition occurred when "+
            "processing object {0} while getting the file permissions "+
            "for file: {1}."
        },
        {
			HCVWA0205E,
            "HCVWA0205E A security descriptor without a DACL was "+
            "found while getting the file permissions for file: {0}."
        },
        {
			HCVWA0206E,
            "HCVWA0206E Incorrect SID encountered while obtaining the "+
            "file permissions for file {0}."
        },
        {
			HCVWA0207E,
            "HCVWA0207E Unknown ACE type encountered while obtaining "+
            "the file permissions for file: {0}."
        },
        {
			HCVWA0208E,
            "HCVWA0208E An error occurred when retrieving the account "+
            "name while obtaining the file permissions for file: {0}."
        },
        {
			HCVWA0209E,
            "HCVWA0209E Incorrect value for parameter {0} specified. "+
            "Valid values are 0 or 1."
        },
        {
			HCVWA0210E,
            "HCVWA0210E An unknown environment variable {0} was found "+
            "in the path of file {1}."
        },
        {
			HCVWA0211E,
            "HCVWA0211E The RPC server was not available while getting "+
            "file permissions for file: {0}."
        },
        {
			HCVWA0212W,
            "HCVWA0212W An exception occurred when obtaining the "+
            "version of file: {0}."
        },
        {
			HCVWA0213W,
            "HCVWA0213W File {0} should have fully qualified path "+
            "and a drive letter that exists on the system."
        },
    };
}
