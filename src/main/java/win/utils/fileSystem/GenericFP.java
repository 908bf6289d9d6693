package win.utils.fileSystem;

import java.util.HashSet;

/**
 * This is the "generic" version of permissions for the individual user.
 * It uses the permissions which correspond to the full set of windows
 * file permission bits, plus the columns for the API error code, the
 * permissions type and the user name.
 **/
public class GenericFP extends UserPermissions 
	implements Cloneable
{
	// the file permission bits
	public static final String PROP_F_READ = "FILE_READ_DATA";
	public static final String PROP_F_WRITE = "FILE_WRITE_DATA";
	public static final String PROP_F_APPEND = "FILE_APPEND_DATA";
	public static final String PROP_F_EAREAD = "FILE_READ_EA";
	public static final String PROP_F_EAWRITE = "FILE_WRITE_EA";
	public static final String PROP_F_EXECUTE = "FILE_EXECUTE";
	public static final String PROP_F_DCHILD = "FILE_DELETE_CHILD";
	public static final String PROP_F_ATREAD = "FILE_READ_ATTRIBUTE";
	public static final String PROP_F_ATWRITE = "FILE_WRITE_ATTRIBUTE";
	public static final String PROP_F_DELETE = "DELETE";
	public static final String PROP_F_READCTL = "READ_CONTROL";
	public static final String PROP_F_WRITEDAC = "WRITE_DAC";
	public static final String PROP_F_WRITEOWN = "WRITE_OWNER";
	public static final String PROP_F_SYNC = "SYNCHRONIZE";
	// these are the information that comes in the separate columns on the message
	public static final String MSAPI_ERROR = "MS_API_ERROR_CODE";
	public static final String PERMISSIONS_TYPE = "PERMS_TYPE";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String USER_NAME = "USER_NAME";
	//
	static
	{
		// The 17 names are 14 bits and three columns, and the initial capacity of 24 holds them
		// without resizing. FILE_NAME is left out, so setting it throws. Reading these String
		// constants does not run this block, since they are compile-time constants; creating a
		// GenericFP does.
		all_props = new HashSet(24);
		
		all_props.add(PROP_F_READ);
		all_props.add(PROP_F_WRITE);
		all_props.add(PROP_F_APPEND);
		all_props.add(PROP_F_EAREAD);
		all_props.add(PROP_F_EAWRITE);
		all_props.add(PROP_F_EXECUTE);
		all_props.add(PROP_F_DCHILD);
		all_props.add(PROP_F_ATREAD);
		all_props.add(PROP_F_ATWRITE);
		all_props.add(PROP_F_DELETE);
		all_props.add(PROP_F_READCTL);
		all_props.add(PROP_F_WRITEDAC);
		all_props.add(PROP_F_WRITEOWN);
		all_props.add(PROP_F_SYNC);
		// outside columns
		all_props.add(MSAPI_ERROR);
		all_props.add(PERMISSIONS_TYPE);
		all_props.add(USER_NAME);
	}
	
	protected Object cloneAndSave(Object[] attributes_to_copy) 
		throws IllegalArgumentException
	{
		// we just return null instead of the exception
		GenericFP newone = null;
		try
		{
			// Returns null only if clone() is refused, which Cloneable prevents. An unknown
			// attribute name still throws IllegalArgumentException.
			newone = (GenericFP) super.cloneAndSave(attributes_to_copy);
		}
		catch (CloneNotSupportedException cns)
		{
			// this can't happen - GenericFP implements Cloneable
		}
		return newone;
	}
}
