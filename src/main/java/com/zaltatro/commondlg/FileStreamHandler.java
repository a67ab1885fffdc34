/*
 * Declares how file data is written out from an input stream, with the zip entry supplying size
 * information, and how an input stream is opened.
 */
package com.zaltatro.commondlg;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**FileStreamHandler is dealing with extracting the input streams to files
*/
public interface FileStreamHandler
{
	public static final String IDC_VERSION_INFO = 
		"releaseInfo=dev,releaseRevision=$Rev: 78663 $";

	/**Extract the file from input stream*/
	public void extractFile(String fullFileName, InputStream ZipInput, ZipEntry zentry)
		throws IOException;

	/**Create input streams*/
	public InputStream createStream(String zipFile, String[] newFile)
		throws IOException;
}
