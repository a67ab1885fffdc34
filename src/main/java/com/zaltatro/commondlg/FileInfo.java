/*
 * Carries one file's key, destination name, source path and HTTP upload string.
 */
package com.zaltatro.commondlg;

/**FileInfo contains file information for up/download
*/
public class FileInfo
{
	/** Record key*/
	public String m_key = null;

	/** destination file name */
	public String m_filename = null;
	
	/** for HTTP uploading */
	public String m_filePostStr = null;
	
	/** original file path */
	public String m_filePath = null;

	/**location of the destination*/
	public FileInfo(String key, String filename)
	{
		m_key = key;
		m_filename = filename;
		// Source path starts out equal to the destination name; m_filePostStr stays null until
		// set.
		m_filePath = filename;
	}

	public static Object idcVersionInfo(Object dummy) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
    }
}
