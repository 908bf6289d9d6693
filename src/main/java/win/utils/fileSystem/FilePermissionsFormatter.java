package win.utils.fileSystem;

import java.util.List;
import java.util.Vector;

/**
 * This class is responsible of conversion of a FilePermissions object into a data 
 * structure that can be put into collector messages. <BR>
 * The object of this type has to be instantiated with the java.util.List object
 * representing the sequence of the columns that should be returned. The ordering
 * of the returned columns will reflect that list:
 * <pre>Object[] payload = formatter.format2Message(filePerms);
 * </pre>
 * For example, when the columns
 * <pre>FILE_NAME,MS_API_ERROR_CODE</pre>
 * are specified, each row of the returned array will contain two members
 * (String, String) representing the File Name and MS API Error Code columns.
 **/
public class FilePermissionsFormatter
{
	/** this is the list that will be used as a template to create payload lists **/
	protected List template = null;
	
	/**
	 * The constructor for the objects implementing this class. The argument for
	 * this call identifies the format in which the data will be returned, *names*
	 * of the columns used.
	 * @param desired_output - the list of column names used in the message format.
	 **/
	public FilePermissionsFormatter(List desired_output)
	{
		this.template = desired_output;
	}
	
	/**
	 * This formatting (in fact: conversion) method extracts the contents of the
	 * caller-provided FilePermissions object and converts it into rows of
	 * column values.
	 * @param perms - the FilePermissions object to be processed.
	 * @return the array of Object arrays, each containing the individual rows
	 * of permission or the file name + error code values.
	 **/
	public Object[] format2Message(FilePermissions perms)
	{
		// Each row has template.size() values in template order. There is one row per user entry,
		// or a single row when there are none. Example: the template FILE_NAME, USER_NAME,
		// FILE_READ_DATA and the entry for bob with read bit 1 give the row "a.txt", "bob", "1".
		Vector rows = new Vector();
		// prepare the static information
		int index_filename = -1;
		int index_errorcode = -1;
		int index = template.indexOf(GenericFP.FILE_NAME);
		if (index > -1)
		{
			index_filename = index;
		}
		index = template.indexOf(GenericFP.MSAPI_ERROR);
		if (index > -1)
		{
			index_errorcode = index;
		}
		// the individual rows of permissions
		Object[] row = null;
		if (perms.user_permissions.size() > 0)
		{
			for (int i = 0; i < perms.user_permissions.size(); i++)
			{
				row = ((ReadableUserPermissions) perms.user_permissions.get(i)).
						getPermissions(template);
				for (int j =0; j < row.length; j++)
				{
					// all non-null values are reported as strings
					if ((row[j] != null) && (!(row[j] instanceof String)))
					{
						// Short bits and the Integer permissions type become "1", "0" and the
						// like; unset values stay null.
						row[j] = String.valueOf(row[j]);
					}
				}
				if (index_filename > -1)
				{
					// FILE_NAME is not a GenericFP attribute, so the user row always holds null
					// here and the name comes from the file.
					row[index_filename] = perms.file_name;
				}
				// A user's own error code takes precedence; the file-level code fills the column
				// only where the user entry has none.
				if ((index_errorcode > -1) 
					&& (row[index_errorcode] == null) 
					&& (perms.error_code != null))
				{
					row[index_errorcode] = String.valueOf(perms.error_code);
				}
				rows.add(row);
			}
		}
		else
		{
			// no user rows - report a single row with the file name and
			// the file-level error code, if any
			row = new String[template.size()];
			if (index_filename > -1)
			{
				row[index_filename] = perms.file_name;
			}
			if ((index_errorcode > -1) 
					&& (row[index_errorcode] == null) 
					&& (perms.error_code != null))
				{
					row[index_errorcode] = String.valueOf(perms.error_code);
				}
			rows.add(row);
		}
		// we assign the elements of the Vector to the return array
		row = new Object[rows.size()];
		for (int i = 0; i < row.length; i++)
		{
			row[i] = rows.elementAt(i);
		}
		return row;
	}
}
