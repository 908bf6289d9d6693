package win.utils.fileSystem;

import java.util.ArrayList;

/**
 * This class is a simple container for permissions (either explicit or effective)
 * of a single file stored in ACL. Most members of this class are protected
 * as this value object will be mostly used by the classes of the package.
 **/
public class FilePermissions
{
	/** name of the file to which these rights apply **/
	protected String file_name;
	/** error code returned by the MS API **/
	protected Integer error_code;
	/** the collection of collectable users with their permissions **/
	protected ArrayList user_permissions;
	
	/**
	 * This constructor would be less likely to be needed outside of the package
	 * (except maybe in test code), so the accessors will be kept minimal.
	 **/
	public FilePermissions(String name)
	{
		// Starts empty; a file with no user entries is formatted as a single row that holds only
		// the file name and the error code.
		this.file_name = name;
		this.user_permissions = new ArrayList();
	}
	
	/**
	 * This call will add new list of permissions to the list.
	 * @param perms - the permissions to be added.
	 **/
	public void addUserPermissions(UserPermissions perms)
	{
		user_permissions.add(perms);
	}
	
	/**
	 * This method sets the error code to the non-null value. (The wrapper class
	 * is used so that an unset code stays null.)
	 * @param code - the error code.
	 **/
	public void setErrorCode(int code)
	{
		// A null code means no file-level error, and the formatter then leaves that column empty
		// unless the user entry has its own code.
		error_code = new Integer(code);
	}
}
