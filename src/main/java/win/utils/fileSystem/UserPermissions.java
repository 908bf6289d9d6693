package win.utils.fileSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This abstract class defines the common ground for the different sets
 * of the permission bits that are saved by Windows. It maintains the HashSet
 * of all possible permissions where subclasses register their permissions
 * into. Here's the extract of the code that will be sitting in the
 * particular classes as the static initializer <pre>. . .
 * static
 * {
 * all_props = new HashSet(29);
 * all_props.add(XXX_SYMB_CONSTANT);
 * all_props.add(YYY_SYMB_CONSTANT);
 * . . .
 * }</pre>
 **/
public abstract class UserPermissions implements ReadableUserPermissions
{
	/** the values of the permissions set so far, keyed by name **/
	protected HashMap atts = new HashMap();
	/** this is initialized in the concrete descendant of the class **/
	protected static HashSet all_props;
	
	//
	// Methods
	//
	/**
	 * This tries to assign the value to the supplied symbolic name. If the
	 * name is not listed in all_props it throws the exception.
	 *
	 * @param name - the symbolic name of the permission being set.
	 * @param value - the value of the property.
	 * @exception IllegalArgumentException if incorrectly named permission
	 * is set.
	 **/
	public void setPermission(String name, Object value) 
		throws IllegalArgumentException
	{
		// all_props is null until a descendant's static initializer assigns it; being static, one
		// set serves all descendants. Null values are stored, so isPresent is true after setting
		// null.
		if (all_props.contains(name))
			atts.put(name, value);
		else
			throw new IllegalArgumentException("The "+name+" is not one of "+
					"approved attributes.");
	}
	/**
	 * This calls returns the CLONE of the object having only specified
	 * attributes ("projection in the relational sense"). The mechanism is
	 * to create the new object (retrieved by clone() call) and assign the
	 * old values.
	 * @param attribute_set - the Object[] of valid attribute names. Invalid
	 * attribute names will throw an exception.
	 * @return the new object.
	 * @exception IllegalArgumentException if incorrectly named permission
	 * is asked about.
	 * @exception CloneNotSupportedException if the clone() is not supported.
	 **/
	protected Object cloneAndSave(Object[] attribute_set) 
		throws IllegalArgumentException, CloneNotSupportedException
	{
		// first make the declared clone.
		UserPermissions retval = (UserPermissions) clone();
		// and then fill it in
		retval.atts = new HashMap();
		// clone() copies the object shallowly, so the fresh map keeps the two objects' values
		// apart. Unset attributes are copied as null entries and count as present in the copy.
		int i = 0;
		for (i = 0; i < attribute_set.length; i++)
		{
			retval.setPermission((String) attribute_set[i], 
				this.getPermission((String) attribute_set[i]));
		}
		return retval;
	}
	
	/**
	 * This method sets the complete set of attributes on the list of attribute
	 * names according to the bit string of the user's permissions. The ordering
	 * of the permissions bits string must be according to the ordering of the
	 * major_names collection. Each permission gets 1 for a '1' character and
	 * 0 otherwise.
	 * @param major_names - the List of Strings indicating the order of the
	 * permissions. (Here the order of the bits is relevant.)
	 * @param complex_bits - the String with the bit string describing the 
	 * permission bits of multiple attributes.
	 * @exception IllegalArgumentException if incorrectly named permission
	 * is asked about or the permissions bit string is too short.
	 **/
	public void setPermission(List major_names, String complex_bits)
		throws IllegalArgumentException
	{
		// Bit i goes to the i-th name. Only '1' gives 1, and any other character gives 0. Extra
		// characters are ignored. Example: READ, WRITE and "10" set READ=1 and WRITE=0. A
		// too-short string throws after the earlier names have been set.
		Iterator it = major_names.iterator();
		int i = 0;
		try
		{
			while (it.hasNext())
			{
				setPermission((String) it.next(), new Short(
				(complex_bits.charAt(i++) == '1') ? (short) 1 : (short) 0));
			}
		}
		catch (IndexOutOfBoundsException aoob)
		{
			throw new IllegalArgumentException("The "+complex_bits+
				" string is too short to match "+major_names.size()
				+" element(s) list.");
		}
	}
	
	/**
	 * The accessor for the value of the named permission property.
	 **/
	public Object getPermission(String name)
	{
		return atts.get(name);
	}
	
	/**
	 * This method returns the values of the listed permissions in the order
	 * of the list.
	 **/
	public Object[] getPermissions(List permission_names)
	{
		Iterator iter = permission_names.iterator();
		Object[] perms = new Object[permission_names.size()];
		int i = 0;
		while (iter.hasNext())
		{
			try
			{
				// Unset names give null, and so do names outside all_props, since getPermission
				// does not check them.
				perms[i++] = getPermission((String) iter.next()); 
			}
			catch (IllegalArgumentException iae){}
		}
		return perms;
	}
	
	/**
	 * This returns the descendant-specific set of the permissions. This set
	 * contains the *mnemonics* attached to the individual permission flags.
	 * By reporting this collection, the callers can retrieve the (named) 
	 * permissions for formatting without the need to know the class
	 * attribute names.
	 * @return the Set of Strings for attribute names that can be assigned
	 * values.
	 **/
	public Set getAvailablePermissions()
	{
		// The shared static set is returned, not a copy.
		return all_props;
	}
	
	/**
	 * This call checks whether there is value assigned to the permission
	 * @param name - the name of the permissions to be checked.
	 * @return true if the value of property *has* been set.
	 * @exception IllegalArgumentException if incorrectly named permission
	 * is asked about.
	 **/
	public boolean isPresent(String name) throws IllegalArgumentException
	{
		// Reports whether a value was stored, even a null one.
		if (all_props.contains(name))
			return atts.containsKey(name);
		else
			throw new IllegalArgumentException("The "+name+" is not one of "+
					"approved attributes.");
	}
	
	/**
	 * This returns all the attributes and the values associated with them.
	 * @return the String representing the permissions on the output.
	 **/
	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		for(Iterator attrs = all_props.iterator();attrs.hasNext();)
		{
			String attr = (String) attrs.next();
			sb.append(", ").append(attr).append(":").append(
				atts.get(attr)).append("\n");
		}
		// Drops the ", " before the first entry; the order follows HashSet iteration.
		return sb.substring(2);
	}
}
