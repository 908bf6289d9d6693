package win.utils.fileSystem;

import any.common.CollectorException;

import java.util.Collection;

/*
 * This interface represents the code responsible for scrutinizing the file
 * system ACLs and reporting them for the collector to process. <BR>
 * The callers tell the scrutinizer which files should be scanned for ACL
 * entries - hence the forFile and forFiles methods - and then run the scan
 * with scrutinizeACL.
 */
public interface ACLScrutinizer
{
	/**
	 * This call adds the single file name to be scanned for its ACL.
	 * @param file_name - the name of the file.
	 **/
	public abstract void forFile(String file_name);
	
	/**
	 * This call adds the list of file names to be scanned for ACLs.
	 * @param file_names - the Collection of file names to be scanned.
	 **/
	public abstract void forFiles(Collection file_names);
	
	/**
	 * This call does the ACL scrutiny for all files queued for processing.
	 * @return the collection of FilePermissions objects containing
	 * the end results for each file queued for processing.
	 * @exception CollectorException thrown on any terminal condition encountered
	 * while processing the files.
	 **/
	public abstract Collection scrutinizeACL() throws CollectorException;
}
