package win.utils.fileSystem;

import java.util.List;
import java.util.Set;

/**
 * This interface declares the common permission reading methods of the class.
 * It can be used by the formatters producing output to the various destinations
 * where in-depth knowledge of the class implementing the interface is not to be
 * assumed. For details see the UserPermissions class code.
 **/
public interface ReadableUserPermissions
{
	/**
	 * The accessor for the value of the named permission property.
	 **/
	public abstract Object getPermission(String name);
	
	/**
	 * This method will return the set of names of all permissions reported
	 * by a descendant class.
	 **/
	public abstract Set getAvailablePermissions();
	
	/**
	 * This call checks whether there is value assigned to the permission
	 * @param name - the name of the permissions to be checked.
	 * @return true if the value of property *has* been set.
	 * @exception IllegalArgumentException if incorrectly named permission
	 * is asked about.
	 **/
	public boolean isPresent(String name);
	
	/**
	 * This method is used to retrieve the values of the listed permissions.
	 * @param what - the List of Strings indicating the order of the
	 * permissions returned.
	 * @return the array of values in the order of the list - null for all
	 * properties not set.
	 **/
	public Object[] getPermissions(List what);
}
