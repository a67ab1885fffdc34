/*
 * Copies an input stream into a file in 1028-byte reads and opens plain file streams. Close
 * errors are handled internally; errors reading the input or creating or writing the output file
 * are passed on to the caller of extractFile.
 */
package com.zaltatro.commondlg;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**FileStreamImpl is the implementation of FileStreamHandler
*/
public class FileStreamImpl implements FileStreamHandler 
{
	/**Extract the file from input stream*/
	public void extractFile(String fullFileName, InputStream input, ZipEntry zentry) throws IOException 
	{
		FileOutputStream fout = null;
		try
		{
			int i = 0;
			fout = new FileOutputStream(fullFileName);

			// Here comes the ZIP content
			byte[] buf = new byte[1028];
			// ZipEntry.getSize is -1 when unknown; then only end of stream ends the loop.
			long size = zentry.getSize();
			long rawSize = 0;
			while ((i = input.read(buf)) > 0) 
			{
				fout.write(buf, 0, i);

				//check the size
				rawSize += i;
				// With size 2000, reads of 1028 and 972 make rawSize 2000 and the loop stops.
				if((size > 0) && ((size - rawSize) <= 0L) )
				{
					break;
				}
			}
		}catch(IOException t)
		{
			//I/O errors are passed on; the streams are closed below.
			throw t;
		}
		finally
		{
			// Closes the caller's input stream as well as the output file.
			closeStreams(fout, input);
		}
	}

	/**Create input streams*/
	public InputStream createStream(String zipFileName, String[] actualFile) throws IOException 
	{
		// The second argument is not used; the named file is opened directly.
		return new FileInputStream(zipFileName);
	}

	protected int readStream(InputStream input, byte[] buf)
	{
		// -1 is returned on a read error, as at end of stream.
		int len = -1;
		try
		{
			len = input.read(buf);
		}catch(IOException ioe)
		{
			//a read error is treated as end of stream
		}
		return len;
	}

	protected void closeStreams(OutputStream iosOut, InputStream iosInput)
	{
		try
		{
			if(iosOut != null)
			{
				iosOut.close();
			}		
		}catch(IOException ex)
		{
			//ignored
		}

		// Separate try blocks let the input close even if closing the output fails.
		try
		{
			if(iosInput != null)
			{
				iosInput.close();
			}
		}catch(IOException ex)
		{
			//ignored
		}
	}

	public static Object idcVersionInfo(Object dummy) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
    }
}
