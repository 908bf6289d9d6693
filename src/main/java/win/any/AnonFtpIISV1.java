/*
 * Runs a script through cscript to list anonymous FTP root directories, then reports the
 * access-control permissions of each root and every subdirectory beneath it as rows of one table.
 * executeV2 first writes a header row into each result message. It then calls findAnonFtpRoots,
 * which reads "Path = ..." lines from the script output into a vector of roots. If that call
 * returns messages, they are returned at once; a null return lets Scanner walk the roots. Scanner
 * batches directory paths, passes each batch to FilePermsACLScrutinizer and appends the formatted
 * rows straight into the data vector of the first result message, optionally keeping only users
 * that match the USER parameter.
 */
package win.any;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import win.utils.fileSystem.ACLScrutinizer;
import win.utils.fileSystem.FilePermissions;
import win.utils.fileSystem.FilePermissionsFormatter;
import win.utils.fileSystem.FilePermsACLScrutinizer;

/*******************************************************************************
 * Collector to get anonymous FTP roots directories from an FTP site and then get permissions of those directories
 *
 * Name: AnonFtpIISV1
 *
 * Description: Returns the anonymous FTP accessible directories
 *			with permissions. Supports IIS v4 and newer.
 *
 * Commands Used: FilePerms.exe, anonftpiis.vbs
 *
 * Parameters:
 * 		USER - optional, no default value;
 * 			for FTP site which does not grant access to users other than anonymous this can be left blank
 * 			for FTP site which grants access to users other than anonymous only permissions of user with name containing value of USER parameter are returned
 *
 ******************************************************************************/

public class AnonFtpIISV1 extends CollectorV2 {
    /**
     * Holds the runtime class name; it builds the collector message catalog name and the script
     * path under scripts\<class name>\.
     */
    private final String COLLECTOR_NAME = this.getClass().getName();
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME + "Messages";
    private final String EXECUTE_METHOD_NAME = "executeV2()";
    private static final String[] COMPATIBLE_OS = {"Windows"};
    private static final int RELEASE = 16;

    private static final String EXECUTABLE = "FilePerms.exe";
    private static final String VBS_SCRIPT = "anonftpiis.vbs";

    /**
     * Has a single entry; getTables, initArrays and executeV2 size their arrays by its length, and
     * TABLE_DEFINITION is indexed in parallel with it.
     */
    private static final String[] TABLENAME = { "WIN_ANON_FTP_IIS_V1" };
    private static final String DESCRIPTION = "Description: Returns the anonymous FTP accessible directories with permissions.\n"
				+ "Supports IIS v4 and newer\n"
				+ "Commands used: FilePerms.exe, anonftpiis.vbs\n"
				+ "Parameters: USER - no default value; "
				+ "only permissions of user with name containing value of USER parameter are returned";
    private static final String[] PARAMETERS = { "USER" };

    /**
     * The 16 columns match, by position, the first 16 entries of ROW_TEMPLATE that Scanner copies
     * into each row; DIRECTORY sits where the formatter puts FILE_NAME, so the two lists must be
     * reordered together.
     */
    private static final CollectorTable.Column[][] TABLE_DEFINITION = {
	{ new CollectorTable.Column("DIRECTORY", 12, 256),
	  new CollectorTable.Column("USER_NAME", 12, 64),
          new CollectorTable.Column("FILE_READ_DATA", 5, 0),
          new CollectorTable.Column("FILE_WRITE_DATA", 5, 0),
          new CollectorTable.Column("FILE_APPEND_DATA", 5, 0),
          new CollectorTable.Column("FILE_READ_EA", 5, 0),
          new CollectorTable.Column("FILE_WRITE_EA", 5, 0),
          new CollectorTable.Column("FILE_EXECUTE", 5, 0),
          new CollectorTable.Column("FILE_DELETE_CHILD", 5, 0),
          new CollectorTable.Column("FILE_READ_ATTRIBUTE", 5, 0),
          new CollectorTable.Column("FILE_WRITE_ATTRIBUTE", 5, 0),
          new CollectorTable.Column("DELETE", 5, 0),
          new CollectorTable.Column("READ_CONTROL", 5, 0),
          new CollectorTable.Column("WRITE_DAC", 5, 0),
          new CollectorTable.Column("WRITE_OWNER", 5, 0),
          new CollectorTable.Column("SYNCHRONIZE", 5, 0)
	}
    };

    // exit code of anonftpiis.vbs and error codes for logErrorForCode
    private static final int RET_MODE = 1;
    /**
     * These codes are the case labels in logErrorForCode; CSCRIPT_ERR is also compared with the
     * script's exit code after waitFor, where it leads to the same branch as default.
     */
    private static final int ERR_RUN = 12;
    private static final int ERR_READ = 13;
    private static final int UNEXP_OUTP = 18;
    private static final int CSCRIPT_ERR = 11;

    /**
     * The script path is relative, so it resolves against the working directory of the collector
     * process; //U makes cscript write Unicode output, which is why the reader decodes UTF-16LE.
     */
    private final String VB_SCRIPT = "cscript //nologo //U scripts\\" + COLLECTOR_NAME + "\\" + VBS_SCRIPT;
    /**
     * Shared between findAnonFtpRoots and logErrorForCode; it must be set before
     * logErrorForCode(UNEXP_OUTP, ...) so the logged message carries the unexpected data.
     */
    private String errMsg = "";
    /**
     * Field names handed to FilePermissionsFormatter, which builds each row in this order; Scanner
     * reads USER_NAME at index 1 and MS_API_ERROR_CODE at index 16, and it drops the last two
     * fields.
     */
    private static final List ROW_TEMPLATE = new ArrayList();
    private Logger log = new Logger(this);

    static {
	ROW_TEMPLATE.add("FILE_NAME");
	ROW_TEMPLATE.add("USER_NAME");
	ROW_TEMPLATE.add("FILE_READ_DATA");
	ROW_TEMPLATE.add("FILE_WRITE_DATA");
	ROW_TEMPLATE.add("FILE_APPEND_DATA");
	ROW_TEMPLATE.add("FILE_READ_EA");
	ROW_TEMPLATE.add("FILE_WRITE_EA");
	ROW_TEMPLATE.add("FILE_EXECUTE");
	ROW_TEMPLATE.add("FILE_DELETE_CHILD");
	ROW_TEMPLATE.add("FILE_READ_ATTRIBUTE");
	ROW_TEMPLATE.add("FILE_WRITE_ATTRIBUTE");
	ROW_TEMPLATE.add("DELETE");
	ROW_TEMPLATE.add("READ_CONTROL");
	ROW_TEMPLATE.add("WRITE_DAC");
	ROW_TEMPLATE.add("WRITE_OWNER");
	ROW_TEMPLATE.add("SYNCHRONIZE");
	ROW_TEMPLATE.add("MS_API_ERROR_CODE");
	ROW_TEMPLATE.add("PERMS_TYPE");

    }

    public AnonFtpIISV1() {
    }

    /**
     * Builds one CollectorTable per TABLENAME entry from the matching TABLE_DEFINITION row;
     * initArrays calls it to get the column names for the header rows.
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

    public int getReleaseNumber() {
	return RELEASE;
    }

    public String getDescription() {
	return DESCRIPTION;
    }

    /**
     * Builds a new Vector on each call, so a caller that changes it leaves PARAMETERS untouched.
     */
    public Vector getParameters() {
	Vector parms = new Vector();
	parms.addAll(Arrays.asList(PARAMETERS));
	return parms;
    }

    public String[] getCompatibleOS() {
	return COMPATIBLE_OS;
    }

    /**
     * Fills both caller-supplied arrays in place, so they must be at least TABLENAME.length long;
     * the header of column names becomes the first data row and Scanner appends its rows after it.
     */
    private void initArrays(Message[] results, Vector[] tableColumnVec) {
	CollectorTable[] table = getTables();
	for (int i = 0; i < TABLENAME.length; i++) {
	    results[i] = new Message(TABLENAME[i]);
	    tableColumnVec[i] = table[i].getColumns();
	    String[] header = new String[tableColumnVec[i].size()];
	    for (int j = 0; j < tableColumnVec[i].size(); j++) {
		header[j] = ((CollectorTable.Column) tableColumnVec[i].elementAt(j)).getName();
	    }
	    results[i].getDataVector().addElement(header);
	}
    }

    /**
     * @param retTable - container for FTP roots, will be filled here
     * @param results - result messages, will be modified here
     * @return messages to be returned at once (error messages, or the results when a known script error was logged)
     * or null which means everything worked without errors and further processing may follow
     */
    private Message[] findAnonFtpRoots(Vector retTable, Message[] results) throws InterruptedException {
	Process proc = null;
	BufferedReader rd = null;
	try {
	    try {
		// exec with one string splits the command on whitespace, so the script path must contain
		// no spaces.
		proc = Runtime.getRuntime().exec(VB_SCRIPT);
		rd = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-16LE"));
	    } catch (Exception e) {
		stackTrace(e, this, EXECUTE_METHOD_NAME);
		exit(this, EXECUTE_METHOD_NAME);
		logErrorForCode(CSCRIPT_ERR, "cscript.exe");
		return new Message[] {
		    errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG, "An error occurred attempting to run the following executable file: {0}.", new Object[] { "cscript.exe" })
		};
	    }
            try{
                String line;
                // Lines with no '=' or with '=' in the first position are ignored, as are keys
                // other than Error and Path. For example "Path = C:\ftp" gives key "Path" and
                // value "C:\ftp" after trimming.
                while ((line = rd.readLine()) != null) {
                    String key = null;
                    String value = null;

                    // the script prints KEY = VALUE lines
                    if (line.startsWith("Input Error")) {
                        // input error reported by the script host
                        exit(this, EXECUTE_METHOD_NAME);
                        logErrorForCode(ERR_RUN, VBS_SCRIPT);
                        return new Message[] {
                            errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG, "An error occurred attempting to run the following executable file: {0}.", new Object[] { VB_SCRIPT })
                        };
                    } else if (line.indexOf('=') > 0) {
                        key = line.substring(0, line.indexOf('=')).trim();
                        value = line.substring(line.indexOf('=') + 1).trim();
                        // The key match ignores case, so "ERROR = ..." is also treated as an error
                        // report.
                        if (key.equalsIgnoreCase("Error")) {
                            // known script errors are logged as warnings and the results are returned as they are
                            if (value.startsWith("ERROR(424)")) {
                                // Each known code returns results, which hold only the header rows
                                // at this point; because the array is non-null, executeV2 returns
                                // it as is and no directory is scanned, while the finally block
                                // still closes the reader and destroys the process.
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Microsoft IIS is not installed or FTP service is not installed.");
                                return results;
                            } else if (value.startsWith("ERROR(425)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "FTP service is not installed. Error getting data from IIsWebInfo");
                                return results;
                            } else if (value.startsWith("ERROR(426)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Error Trying To GET the Schema of the class IIsSchemaPath");
                                return results;
                            } else if (value.startsWith("ERROR(427)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Error trying to get the list of properties IIsSchemaPath");
                                return results;
                            } else if (value.startsWith("ERROR(428)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Error trying to enumerate the Optional properties (Couldn't Get Property Information) PropertyObjPath");
                                return results;
                            } else if (value.startsWith("ERROR(429)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Error Trying To Sanitize the ObjectPath");
                                return results;
                            } else if (value.startsWith("ERROR(430)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Error trying to get the property.");
                                return results;
                            } else if (value.startsWith("ERROR(431)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Cannot get IIsWebVirtualDirSetting object.");
                                return results;

                            } else if (value.startsWith("ERROR(432)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Cannot get IIsWebVirtualDirSetting object.");
                                return results;

                            } else if (value.startsWith("ERROR(433)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Permission denied to read WMI object IIS://localhost/MSFTPSVC. Script must be run as Administrator.");
                                return results;

                            } else if (value.startsWith("ERROR(434)")) {
                                logMessage("HCVWA0028W", COLLECTOR_MESSAGE_CATALOG,
                                        "Permission denied to read WMI object winmgmts:{impersonationlevel=impersonate}!\\\\.\\root\\MicrosoftIISv2. Script must be run as Administrator.");
                                return results;
                            } else {//all unknown errors
                                // Stored before logErrorForCode so the UNEXP_OUTP message logs the
                                // error value.
                                errMsg = value;
                                exit(this, EXECUTE_METHOD_NAME);
                                logErrorForCode(UNEXP_OUTP, VBS_SCRIPT);
                                return new Message[]{errorMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG, "Unexpected output was returned by the {0} command. The unexpected data was: {1}.", new Object[]{VB_SCRIPT, value})};
                            }
                        } else if (key.equalsIgnoreCase("Path")) {
                            if (value != null) {
                                // Every Path line is appended, so a root printed twice is scanned
                                // twice and its rows appear twice.
                                retTable.addElement(value);
                            }
                        }
                    }
                    // End of while ReadLine != null
                }

                // the output stream has ended; anything on stderr is treated as an error
                InputStream iErr = proc.getErrorStream();
                // stderr is read only after stdout has ended; each byte is appended as one char,
                // and any output at all is reported as unexpected output.
                int c = 0;
                StringBuffer sErr = new StringBuffer(200);

                while (((c = iErr.read()) != -1)) {
                    sErr.append((char) c);
                }
                if (sErr.length() > 0) {
                    // we have an error from the script
                    errMsg = sErr.toString();
                    exit(this, EXECUTE_METHOD_NAME);
                    logErrorForCode(UNEXP_OUTP, VBS_SCRIPT);
                    return new Message[]{errorMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG, "Unexpected output was returned by the {0} command. The unexpected data was: {1}.", new Object[]{VB_SCRIPT, sErr.toString()})};
                }
            } catch (IOException ie) {
                // Covers failures from readLine and from reading stderr.
                stackTrace(ie, this, EXECUTE_METHOD_NAME);
                exit(this, EXECUTE_METHOD_NAME);
                logErrorForCode(ERR_READ, VBS_SCRIPT);
                return new Message[]{errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG, "An error occurred when attempting to read the output from the following executable file: {0}.", new Object[]{VB_SCRIPT})};

            }

	    // Waited on only after both streams are drained; exit code 0 goes on to return null, 1
	    // reports a read error and every other code reports a run error. An interrupt propagates
	    // to executeV2's catch block.
	    int rc = proc.waitFor();
	    switch (rc) {
	    case 0: break;
	    case RET_MODE:
		exit(this, EXECUTE_METHOD_NAME);
		logErrorForCode(ERR_READ, VBS_SCRIPT);
		return new Message[] {
		    errorMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG, "An error occurred when attempting to read the output from the following executable file: {0}. ", new Object[] { "stdout", VB_SCRIPT })
		};
	    case CSCRIPT_ERR:
		// fall through
	    default:
		exit(this, EXECUTE_METHOD_NAME);
		logErrorForCode(ERR_RUN, VBS_SCRIPT);
		return new Message[] {
		    errorMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG, "An error occurred attempting to run the following executable file: {0}.", new Object[] { VB_SCRIPT })
		};
	    }
	} finally {
	    // Runs on every return path, including the early returns; exceptions from close and
	    // destroy are swallowed so they never replace the value being returned.
	    if (rd != null) {
		try {
		    rd.close();
		} catch (Exception ignore) {
		    // ignore
		}
	    }
	    if (proc != null) {
		try {
		    proc.destroy();
		} catch (Exception ignore) {
		    // ignore
		}
	    }
	}
	// Reached only when the script exited with 0 and wrote nothing to stderr.
	return null;
    }

    /**
     * Executes the collector, setting up the structure, getting the anonymous FTP Directory,
     * And then obtains file permissions for the FTP Directory and writes it to resultsets
     * for those files matching user filter.
     *
     */
    public Message[] executeV2() {
	Message[] results = new Message[TABLENAME.length];
	Vector[] tableColumnVec = new Vector[TABLENAME.length];
	Vector ftpRoots = new Vector();
	// May be null or empty when USER is not set; Scanner then applies no user filter.
	Vector params = getParameterValues(PARAMETERS[0]);

	log.setAppendToStdout(true);
	log.logCollectorEntryInformation();
	try {
	    entry(this, EXECUTE_METHOD_NAME);
	    // Must run before findAnonFtpRoots, because its warning paths return results directly and
	    // those need the header rows.
	    initArrays(results, tableColumnVec);

	    Message[] retArr = findAnonFtpRoots(ftpRoots, results);
	    if (null != retArr) {
		return retArr;
	    }
	    // now that we have the list of FTP roots, we can scan
	    new Scanner(this, ftpRoots, results[0].getDataVector(), params).process();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    stackTrace(ex, this, EXECUTE_METHOD_NAME);
	    exit(this, EXECUTE_METHOD_NAME);
	    return new Message[] {
		errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG, "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}.", new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME, ex.getClass().getName() })
	    };
	} catch (Throwable t) {
	    t.printStackTrace();
	    stackTrace(t, this, EXECUTE_METHOD_NAME);
	    exit(this, EXECUTE_METHOD_NAME);
	    return new Message[] {
		errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG, "The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}", new Object[] { COLLECTOR_NAME, EXECUTE_METHOD_NAME, t.getClass().getName() })
	    };
	}

	// Reached only when both the FTP root lookup and the scan succeed.
	log.logResultMessages(results);
	exit(this, EXECUTE_METHOD_NAME);
	return results;
    }

    // logs the error message belonging to the given error code
    private void logErrorForCode(long errCode, String cmd) {
	// The code is reduced modulo 100, so 12 and 112 both map to ERR_RUN; a code with no case, such
	// as RET_MODE, logs nothing.
	switch ((int) (errCode % 100)) {
	case CSCRIPT_ERR:
	    logMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
		       "An error occurred attempting to run the following executable file: {0}.",
		       new Object[] { "cscript.exe" });
	    break;
	case ERR_RUN:
	    logMessage("HCVHC0012E", COMMON_MESSAGE_CATALOG,
		       "An error occurred attempting to run the following executable file: {0}.",
		       new Object[] { VB_SCRIPT });
	    break;
	case ERR_READ:
	    logMessage("HCVHC0013E", COMMON_MESSAGE_CATALOG,
		       "An error occurred when attempting to read the output from the following executable file: {0}. ",
		       new Object[] { "stdout", VB_SCRIPT });
	    break;
	case UNEXP_OUTP:
	    logMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG,
		       "Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
		       new Object[] { VB_SCRIPT, errMsg });
	    break;
	}
    }

    /**
     * Walks the FTP roots depth-first, batches directory paths and converts the permission results
     * for each batch into table rows; process must be called once, after construction.
     */
    static class Scanner {
	/**
	 * ROW_TEMPLATE has 18 names, so rows hold 18 - 2 = 16 fields, matching the 16 table columns.
	 */
	private static int RET_ARR_SIZE = ROW_TEMPLATE.size() - 2;
	/**
	 * Paths are batched until their total character count would exceed 4096; the list's initial
	 * capacity is 4096/10 = 409.
	 */
	private static final int MAX_CUMULATIVE_LEN = 4096;
	private AnonFtpIISV1 caller;
	private Vector retTable;
	private Vector roots;
	private FilePermissionsFormatter fpermsFormatter ;
	private ArrayList scannedBufList;
	private int cumulativeScannedLen;
	private String[] userFilter;

	Scanner(AnonFtpIISV1 caller, Vector roots, Vector retTable, Vector params) {
	    fpermsFormatter = new FilePermissionsFormatter(ROW_TEMPLATE);
	    scannedBufList = new ArrayList(MAX_CUMULATIVE_LEN/10);
	    cumulativeScannedLen = 0;
	    this.caller = caller;
	    this.retTable = retTable;
	    this.roots = roots;
	    // Without parameters userFilter stays null, which findFilePerms reads as keep every row.
	    if (params == null || params.size() <= 0) {
		return;
	    }
	    // setting up filter
	    userFilter = new String[params.size()];
	    for (int i = 0; i < params.size(); ++i) {
		// Filters are lowercased once here; filterUser lowercases each user name to match without
		// regard to case.
		userFilter[i] = ((String) params.elementAt(i)).toLowerCase();
	    }
	}

	void process() throws CollectorException {
	    caller.entry(this, "$Scanner.process()");
	    Object[] row = null;
	    String root = null;

	    for (int i = 0; i < roots.size(); i++) {
		root = (String) roots.elementAt(i);
		// now I need to check if the root is a dir
		File f = new File(root);
		// A missing root still gets a row with only the directory set and every other column null;
		// a root that exists but is not a directory gets only a warning and no row.
		if (!f.exists()) {
		    row = new Object[RET_ARR_SIZE];
		    row[0] = root;
		    retTable.addElement(row);
		    caller.logMessage("HCVWA0027W", caller.COLLECTOR_MESSAGE_CATALOG, "The {0} directory does not exist.", new Object[] { root });
		    continue;
		}
		if (!f.isDirectory()) {
		    caller.logMessage("HCVWA0030W", caller.COLLECTOR_MESSAGE_CATALOG, "File name {0} is not a directory.", new Object[] { root });
		    continue;
		}
		addFile(root);
		scanSubdirs(f);
	    }

	    // Sends the last partial batch, which never reached the length limit, to the scrutinizer.
	    flush();
	    caller.exit(this, "$Scanner.process()");
	}

	/**
	 * Depth-first recursion in which each directory is buffered before its children and plain
	 * files are skipped; listFiles returns null when the directory cannot be read, and that branch
	 * is then skipped silently.
	 */
	void scanSubdirs(File f) throws CollectorException {
	    File[] subF = null;

	    subF = f.listFiles();
	    if (subF != null) {
		for (int k = 0; k < subF.length; k++) {
		    if (!subF[k].isDirectory()) {
			continue;
		    }
		    addFile(subF[k].getAbsolutePath());
		    scanSubdirs(subF[k]);
		}
	    }
	}

	/**
	 * Returns true when the row should be dropped: a null user name is always dropped, and a name
	 * is kept if it contains any filter as a substring, e.g. filter "admin" keeps
	 * "BUILTIN\Administrators".
	 */
	private boolean filterUser(Object o) {
	    if (o == null) {
		return true;
	    }
	    String userName = o.toString();
	    for (int i = 0; i < userFilter.length; ++i) {
		if (userName.toLowerCase().indexOf(userFilter[i]) >= 0) {
		    return false;
		}
	    }
	    return true;
	}

	// gets the permissions of the buffered paths and adds the rows of the matching users
	private void findFilePerms() throws CollectorException {
	    // A new scrutinizer is created for each batch and handed only that batch's paths.
	    ACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(caller);
	    scrutinizer.forFiles(scannedBufList);
	    Collection filePermsColl = scrutinizer.scrutinizeACL();
	    for (Iterator it = filePermsColl.iterator(); it.hasNext(); ) {
		FilePermissions fperms = (FilePermissions) it.next();
		Object[] msgArray = fpermsFormatter.format2Message(fperms);
		for (int j = 0; j < msgArray.length; j++) {
		    Object[] fields = (Object[]) msgArray[j];
		    // With no filter configured, every row is kept, including rows with a null user name.
		    if (userFilter != null && filterUser(fields[1])) {
			continue;
		    }
		    // Index 16 is MS_API_ERROR_CODE in ROW_TEMPLATE.
		    if (fields[16] == null) {	// no MS_API_ERROR_CODE: successful scrutinization for a user
			String[] relevantFields = new String[RET_ARR_SIZE];
			// Copies only the first 16 fields, which drops MS_API_ERROR_CODE and PERMS_TYPE.
			for (int i = 0; i < relevantFields.length; ++i) {
			    relevantFields[i] = fields[i] != null ? fields[i].toString() : null; // convert to strings
			}
			retTable.add(relevantFields);
		    } else {	// errorCode!=null: scrutinization error -> just create single error row
			// An error row carries only the directory and the user; every permission column stays
			// null.
			String[] relevantFields = new String[RET_ARR_SIZE];
			relevantFields[0] = fields[0] != null ? fields[0].toString() : null; // convert to strings
			relevantFields[1] = fields[1] != null ? fields[1].toString() : null; // convert to strings
			retTable.add(relevantFields);
		    }
		}
	    }
	}

	private void flush() throws CollectorException {
	    // An empty buffer is left alone, which also leaves the counter unchanged.
	    if (scannedBufList.size() > 0) {
		findFilePerms();
		cumulativeScannedLen = 0;
		scannedBufList.clear();
	    }
	}

	// puts a file into internal buffers and calls scrutinizer
	private void addFile(String filePath) throws CollectorException {
	    // The counter is raised before the check. With 4000 characters buffered and a
	    // 120-character path, it reaches 4120, which exceeds 4096: the earlier paths are flushed,
	    // the counter restarts at 120 and this path opens the next batch. A single path over 4096
	    // on an empty buffer is buffered anyway and sent alone by the next add or the final flush.
	    cumulativeScannedLen += filePath.length();
	    // perform scanning
	    if (cumulativeScannedLen > MAX_CUMULATIVE_LEN) {
		// flush
		flush ();
		cumulativeScannedLen += filePath.length();
	    }
	    scannedBufList.add(filePath);
	}

    }
}
