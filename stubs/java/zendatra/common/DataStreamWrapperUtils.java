/*
 * Stand-in for the host's stream helpers for a DataStreamWrapper.
 */
package zendatra.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataStreamWrapperUtils
{
  /** Opens m_filePath as m_inStream, with its length as stream length and remaining bytes. */
  public static void openFileStream(DataStreamWrapper wrapper) throws IOException
  {
    File file = new File(wrapper.m_filePath);
    wrapper.m_inStream = new FileInputStream(file);
    wrapper.m_inStreamActive = true;
    wrapper.m_streamLength = file.length();
    wrapper.m_hasStreamLength = true;
    wrapper.m_remainingBytes = wrapper.m_streamLength;
    wrapper.m_transferedBytes = 0;
  }

  /** Copies the wrapper's stream (opened from its file when not active) to out and closes it. */
  public static void copyInStreamToOutputStream(DataStreamWrapper wrapper, OutputStream out)
    throws IOException
  {
    if (!wrapper.m_inStreamActive)
    {
      openFileStream(wrapper);
    }
    try (InputStream in = wrapper.m_inStream)
    {
      wrapper.m_transferedBytes += in.transferTo(out);
      wrapper.m_remainingBytes = 0;
    }
    finally
    {
      wrapper.m_inStreamActive = false;
    }
  }
}
