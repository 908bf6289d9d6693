package win.utils.fileSystem;

import any.common.CollectorException;
import any.common.Logger;
import any.common.ScriptRuntime;
import any.utils.DB2.StreamManager;

import com.ibm.jac.CollectorV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This implementation of the ACLScrutinizer interface runs the FilePerms
 * utility to get the permission information for the arbitrary file. <BR>
 * The (on the Collector side) permission attribute "mnemonics" are listed
 * as the inputTemplate object of this class, in the order in which the
 * utility reports the permission bits.
 **/
public class FilePermsACLScrutinizer implements ACLScrutinizer
{
	/** the list of files to be scanned for ACL **/
	private ArrayList files_to_process = new ArrayList();
	
	/** for the logging &c. **/
	private static Logger log = Logger.getInstance();

	/** the CollectorV2 instance using this scrutinizer **/
	private CollectorV2 caller = null;
	
	/** the name of the script (the parameters will be added by the runtime) **/
	private final String FILEPERMS_EXE = "FilePerms.exe";
	
	// these are the symbolic constants defining the communication between the
	// executable script and the collector.
	/** denotes the beginning of the value for the FILE_NAME column **/
	private static final String FILE_IND = "FILE:";
	/** number of users (entries in the ACL) for particular file **/
	private static final String USER_COUNT_IND = "USER_COUNT:";
	/** denotes the beginning of the value for the USER_NAME column **/
	private static final String USER_IND = "USER:";
	/** denotes the beginning of the strings describing the individual permission for the user **/
	private static final String PERMISSION_IND = "PERMISSION:";
	/** denotes the individual Windows error code reported by MS API **/
	private static final String ERROR_IND = "ERROR:";
	/** denotes the explicit Windows error code reported by MS API **/
	private static final String EXPLICIT_ERROR_IND = "EXPLICIT_ERROR:";
	/** denotes end of the permissions of the file **/
	private static final String END_OF_PERMS = "END_OF_PERMS";
	
	// now the constants defining the things that can go wrong - they correspond
	// to the API used.
	/** mode indicator, ignored when logging **/
	private static final int RET_MODE = 1;
	/** memory error warning, ignored when logging **/
	private static final int WARN_MEMERR = 2;
	/** no DACL warning, ignored when logging **/
	private static final int WARN_NODACL = 3;
	/** invalid SID warning, ignored when logging **/
	private static final int WARN_INVALIDSID = 4;
	/** invalid ACE warning, ignored when logging **/
	private static final int WARN_INVALIDACE = 5;
	/** no users warning, ignored when logging **/
	private static final int WARN_NOUSERS = 7;
	/** code reported by the helper program for a GetEffectiveRightsFromAcl failure **/
	private static final int API_EFFRIGHTS = 11;
	/** code reported by the helper program for a GetAclInformation failure **/
	private static final int API_ACL = 12;
	/** code reported by the helper program for a GetAce failure **/
	private static final int API_ACE = 13;
	/** code reported by the helper program for a LookupAccount failure **/
	private static final int API_ACLOOKUP = 14;
	/** code reported by the helper program for a LookupAccountSid failure **/
	private static final int API_SIDLOOKUP = 15;	
	/** code reported by the helper program for a GetFileSecurity failure **/
	private static final int API_FILESEC = 16;
	/** code reported by the helper program for a GetSecurityDescriptorDacl failure **/
	private static final int API_SECDESDACL = 17;
	/** code reported by the helper program for a GetExplicitRightsFromAcl failure **/
	private static final int API_EXPRIGHTS = 18;	
	/** code reported by the helper program for a BuildTrusteeWithSid failure **/
	private static final int API_BUILD_TRUSTEE = 19;
	
	// names of the failing API calls
	private static final String EFFRIGHTS = "GetEffectiveRightsFromAcl";
	private static final String ACL = "GetAclInformation";
	private static final String ACE = "GetAce";
	private static final String ACLOOKUP = "LookupAccount";
	private static final String SIDLOOKUP = "LookupAccountSid";
	private static final String FILESEC = "GetFileSecurity";
	private static final String SECDESDACL = "GetSecurityDescriptorDacl";
	private static final String EXPRIGHTS = "GetExplicitRightsFromAcl";	
	private static final String BUILD_TRUSTEE = "BuildTrusteeWithSid";
	
	/** this is the common message catalog for all messages using the internal mechanism **/
	private static final String COMMON_MESSAGE_CATALOG = 
		"com.ibm.jac.msg.CollectorMessages";
	
	/** the maximum total length of the file name arguments of a single run **/
	public final static int MAX_PARAM_LEN = 4096;
	
	/** the permission names in the order of the bits reported by the utility **/
	private static final List inputTemplate = new ArrayList();
	
	/**
	 * The list index is the bit position in the PERMISSION line: 0 is FILE_READ_DATA and 13 is
	 * SYNCHRONIZE, so a bit string needs at least 14 characters.
	 */
	static
	{
		inputTemplate.add(GenericFP.PROP_F_READ);
		inputTemplate.add(GenericFP.PROP_F_WRITE);
		inputTemplate.add(GenericFP.PROP_F_APPEND);
		inputTemplate.add(GenericFP.PROP_F_EAREAD);
		inputTemplate.add(GenericFP.PROP_F_EAWRITE);
		inputTemplate.add(GenericFP.PROP_F_EXECUTE);
		inputTemplate.add(GenericFP.PROP_F_DCHILD);
		inputTemplate.add(GenericFP.PROP_F_ATREAD);
		inputTemplate.add(GenericFP.PROP_F_ATWRITE);
		inputTemplate.add(GenericFP.PROP_F_DELETE);
		inputTemplate.add(GenericFP.PROP_F_READCTL);
		inputTemplate.add(GenericFP.PROP_F_WRITEDAC);
		inputTemplate.add(GenericFP.PROP_F_WRITEOWN);
		inputTemplate.add(GenericFP.PROP_F_SYNC);
		//
		log.setAppendToStdout(true);
	}
	
	/**
	 * This is the only constructor.
	 * @param host - the collector calling this code.
	 **/
	public FilePermsACLScrutinizer(CollectorV2 host)
	{
		caller = host;
	}
	
	/**
	 * Names are queued as given; a duplicate is passed to the utility twice.
	 */
	public void forFile(String file_name)
	{
		files_to_process.add(file_name);
	}
	public void forFiles(Collection files)
	{
		files_to_process.addAll(files);
	}
	/**
	 * The queue is never cleared, so a second call scans the same files again. Results follow the
	 * output order. A batch whose utility exits non-zero adds no entries, and a truncated section
	 * ends the whole scan with an exception.
	 */
	public Collection scrutinizeACL() throws CollectorException
	{
		ListIterator elements = files_to_process.listIterator();
		String filename = null;
		int cmd_length = 0;
		ArrayList retval = new ArrayList();
		//
		while (elements.hasNext())
		{
			// each run gets as many file names as fit into MAX_PARAM_LEN,
			// which limits the total command length.
			ScriptRuntime ss = new ScriptRuntime(FILEPERMS_EXE,caller);
			// cmd_length counts each name plus one space. With names of 2000 characters, the first
			// brings it to 2001 and the second to 4002. The third would exceed 4096 and waits for
			// the next run.
			for(cmd_length = 0;(cmd_length < MAX_PARAM_LEN) 
									&& elements.hasNext();)
			{
				filename = (String) elements.next();
				// Only the name is tested, not its space, so a run can reach MAX_PARAM_LEN plus
				// one.
				if ((cmd_length + filename.length()) > MAX_PARAM_LEN)
				{
					// put the name back so that the next run processes it
					if (cmd_length > 0)
					{
						// previous() undoes the next() call, so this name becomes the first of the
						// next run.
						elements.previous();
					}
					break;
				}
				ss.addArgument(filename);
				cmd_length += filename.length() + 1; // we have spaces in between
			}
			//
			ss.start();
			Process proc = ss.getProcess();
			// now the buffering stream consumers, fully UTF-16
			StreamManager stdout =
			 new StreamManager(proc.getInputStream(),"UTF-16","STDOUT");
			Thread stderr = 
			 new StreamManager(proc.getErrorStream(),"UTF-16","STDERR");
			stderr.start(); // stderr is drained in its own thread
			// Reading stdout on this thread while stderr drains in its own keeps both pipes
			// emptied, so the utility cannot stall on a full pipe before ss.join() waits for it.
			stdout.run();
			ss.join();
			try
			{
				stderr.join();
			}
			catch (InterruptedException ie)
			{
				log.warn("InterruptedException on streams: "+ie.getMessage());
			}
			// parse the output only when the utility succeeded
			if (ss.getExitValue() == 0)
			{
				ListIterator lines = stdout.getOutputLines().listIterator();
				String line = null;
				while (lines.hasNext())
				{
					line = (String) lines.next();
					// we suppose that empty lines are OK - any amount of them
					if (line.trim().equals("")) 
					{
						continue;
					}
					else if (line.startsWith(FILE_IND))
					{
						// unget the line so that the file section is parsed from its start
						lines.previous();
						// processFilePermissions consumes lines through END_OF_PERMS, so this loop
						// resumes after the section.
						retval.add(processFilePermissions(lines));
					}
					else
					{
						log.warn("Can't find FILE: section - the "+line+
								" found instead, will be skipped.");
					}
				}
			}
		}
		//
		return retval;
	}
	
	/**
	 * This is a utility method used to process the ListIterator of the
	 * strings returned by the permissions collecting utility. Lines before
	 * the FILE line are skipped with a warning. <BR>
	 * The utility output for a single file looks like this:
	 * <pre>FILE:&lt;file name&gt;
	 *  USER:&lt;user name&gt;
	 *  PERMISSION:&lt;permissions type&gt;:&lt;string of '1'/'0' permission bits&gt;
	 *  ...
	 *  END_OF_PERMS
	 * </pre>
	 * The rows like ERROR:&lt;windows error code&gt; or
	 * EXPLICIT_ERROR:&lt;windows error code&gt; assign the error code either to
	 * the current user's permissions or, without a user, to the file.
	 * @param le - ListIterator of the subsequent lines returned by the executable.
	 * @return the FilePermissions object that may contain indication of the error
	 * in the error_code field.
	 * @exception CollectorException if the output ends before END_OF_PERMS.
	 **/
	protected FilePermissions processFilePermissions(ListIterator le)
		throws CollectorException
	{
		String line = null;
		FilePermissions retval = null;
		GenericFP permissions = null;
		String username = null;
		try
		{
			while (true)
			{
				line = (String) le.next();
	
				// The name is cut after the first colon, so "FILE:C:\a.txt" gives "C:\a.txt". A
				// bare "FILE:" line is skipped like any other line, and the next named FILE line
				// starts the section.
				if (line.startsWith(FILE_IND) && line.length() > FILE_IND.length())
				{
					retval = new FilePermissions(line.substring(
							line.indexOf(":")+1));
					break;
				}
				else
				{
					log.warn("Can't find correct FILE: line - the "+line+
							" found instead, will be skipped.");
				}
			}
			// the following code relies on possessing list of permissions for
			// the users. If there was an API failure, it may not be present,
			// the error will be reported by an error line instead
			while (true)
			{
				line = (String) le.next();
				// track the permission state for the user
				if (line.startsWith(USER_IND) && line.length() > USER_IND.length()
					)
				{
					// we shouldn't forget the previous with the pending changes
					if (permissions != null)
					{
						// Error codes and permissions types of the previous user do not carry over
						// to the new user.
						retval.addUserPermissions(permissions);
					}
					// The same cut keeps any colons inside the user name.
					username = line.substring(line.indexOf(":")+1);
					// initialize the permissions with just a name
					permissions = new GenericFP();
					permissions.setPermission(GenericFP.USER_NAME,username);
				}
				else if (line.startsWith(PERMISSION_IND) 
					&& line.length() > PERMISSION_IND.length())
				// parse the attribute values - malformed lines are logged and skipped
				{
					// Tokens are indicator, type and bits, and extra tokens are ignored.
					// "PERMISSION:1:10000000001000" sets type 1 and sets FILE_READ_DATA and
					// READ_CONTROL to 1, with the rest 0.
					StringTokenizer st = new StringTokenizer(line,":");
					try
					{
						st.nextToken(); // to skip the indicator
						// a permission line without a preceding user line
						if (permissions == null)
						{
							log.warn("Out of order permissions line: "+line+
								" no user");
							continue;
						}
						// A second PERMISSION line for the same user closes the first entry, so
						// each entry holds one permissions type. The clone has its own map, so the
						// entry just added is not changed afterwards.
						if (permissions.isPresent(GenericFP.PERMISSIONS_TYPE))
						{
							// dump the accumulated data and clean it up
							retval.addUserPermissions(permissions);
							// error code and user name carry over to the next line
							permissions = (GenericFP)
							 permissions.cloneAndSave(new Object[]
							  {GenericFP.MSAPI_ERROR, GenericFP.USER_NAME});
						}
						permissions.setPermission(GenericFP.PERMISSIONS_TYPE,
							new Integer(st.nextToken()));
						permissions.setPermission(inputTemplate,st.nextToken().trim());
					}
					catch (NoSuchElementException ns)
					{
						// Only missing tokens end up here; a NoSuchElementException from le.next()
						// reaches the outer handler.
						log.error("Incorrect format of permissions line: "+line+" "+
								"for user: "+username);
					}
					catch (NumberFormatException ns)
					{
						log.error("Incorrect permissions type reported in permissions line: "+line+" "+
								"for user: "+username);
					}
					catch (IllegalArgumentException ns)
					{
						// NumberFormatException extends IllegalArgumentException, so it has to be
						// caught above; this handler gets the too-short bit string from
						// setPermission.
						log.error("Not enough permissions values reported in permissions line: "+line+" "+
								"for user: "+username);
					}
				}
				else if (line.startsWith(ERROR_IND) 
					|| line.startsWith(EXPLICIT_ERROR_IND))
				// assign the error code to the permissions or to the file
				{
					String message_key = "<unknown>";
					try
					{
						// The code is stored as text before it is parsed, so a non-numeric code is
						// still kept on the user entry, while the file-level path stores nothing.
						message_key = line.substring(line.indexOf(":")+1);
						if (permissions != null)
						{
							// errors for a user are reported just in attrs
							permissions.setPermission(GenericFP.MSAPI_ERROR,message_key);
							// The code stays on the current entry and on later entries of the same
							// user through cloneAndSave, but not on the next user.
							logErrorForCode(Integer.parseInt(line.substring(
								line.indexOf(":") + 1)),retval.file_name);
						}
						else
						{
							// no user yet - the error belongs to the file
							int error_code = Integer.parseInt(
							 line.substring(line.indexOf(":")+1));
							// Error lines before any USER line set the file-level code; a later
							// one replaces an earlier one.
							retval.setErrorCode(error_code);
							logErrorForCode(error_code,retval.file_name);
						}
					}
					catch (NumberFormatException nfe)
					{
						log.error("Unparseable error code number "+
						 message_key+ " in line: "+line);
					}
				}
				else if (line.startsWith(END_OF_PERMS))
				// wrap up this file
				{
					// The last user entry is added only here.
					if (permissions != null)
					{
						retval.addUserPermissions(permissions);
					}
					break;
				}
				else if (line.startsWith(USER_COUNT_IND))
				{
					// The count is only logged; entries are created from USER lines.
					log.info("User count indicator ("+USER_COUNT_IND+
						") found: "+line);
				}
				else
				{
					// Any other line, including a bare "USER:" or "PERMISSION:", is logged and
					// ignored.
					log.error("Wrong line (PERMISSION:) for user "+username+
						": "+line);
				}
			}
		}
		catch(NoSuchElementException ns)
		{
			// the output ended before END_OF_PERMS
			log.error("Unexpected end of the script output.");
			// This exception also ends scrutinizeACL, so the entries of earlier files are not
			// returned.
			throw new CollectorException("HCVHC0018E",
					COMMON_MESSAGE_CATALOG,
					new Object[] {null, 
								"Preliminary end of output"}, ns);
		}
		return retval;
	}
	
	/**
	 * This keeps in one place the handling of the error codes reported by
	 * the utility. The code is decomposed into the API error and the call
	 * within it; warnings are ignored and API failures are logged with the
	 * name of the failing call.
	 * @param error_code - the number passed as 100*error+call
	 * @param file_name - the name of the file being processed
	 **/ 
	protected void logErrorForCode(long error_code, String file_name) 
	{
		// first decompose the code into the API error and call within it
		int error_no = (int) (error_code % 100);
		// Example: 1612 gives error_no 12 and system_call 16.
		int system_call = (int) (error_code / 100);
		//
		String call_name = null;
		// Remainders 1-5 and 7 are warnings and return. 11-19 give the call name. Any other
		// remainder returns, including a negative one from a negative code.
		switch (error_no)
		{
			case RET_MODE:
			case WARN_MEMERR:
				return;
			case WARN_NODACL:
				return;
			case WARN_INVALIDSID:
				return;
			case WARN_INVALIDACE:
				return;
			case WARN_NOUSERS:
				return;
			case API_EFFRIGHTS:
				call_name = EFFRIGHTS;
				break;
			case API_ACL:
				call_name = ACL;
				break;
			case API_ACE:
				call_name = ACE;
				break;
			case API_ACLOOKUP:
				call_name = ACLOOKUP;
				break;
			case API_SIDLOOKUP:
				call_name = SIDLOOKUP;
				break;
			case API_FILESEC:
				call_name = FILESEC;
				break;
			case API_SECDESDACL:
				call_name = SECDESDACL;
				break;
			case API_EXPRIGHTS:
				call_name = EXPRIGHTS;
				break;
			case API_BUILD_TRUSTEE:
				call_name = BUILD_TRUSTEE;
				break;
			default:
				return;
		}
		log.error(call_name+" failed with Windows error "+system_call+
				" for the file "+file_name);
	}
}
