/*
 * Stand-in for the host's download description: the file (or open stream) a service hands back,
 * the name the client sees, its content type, and the state of streaming it out in a buffer.
 */
package zendatra.common;

import java.io.InputStream;

public class DataStreamWrapper
{
  public String m_filePath;
  public String m_clientFileName;
  public String m_dataType;
  public String m_streamId;

  public InputStream m_inStream;
  public boolean m_inStreamActive;
  public boolean m_hasStreamLength;
  public long m_streamLength;
  public long m_remainingBytes;
  public long m_transferedBytes;

  public boolean m_isRangeStream;
  public long m_rangeLength;

  public byte[] m_streamingBuffer;
  public int m_startBufferByte;
  public int m_numBufferBytes;
  public boolean m_isWritingBytes;
  public boolean m_isReadingBytes;

  public DataStreamWrapper()
  {
  }

  public DataStreamWrapper(String filePath, String clientFileName, String dataType)
  {
    m_filePath = filePath;
    m_clientFileName = clientFileName;
    m_dataType = dataType;
    m_streamId = filePath;
  }

  /** Gives wrapper a streaming buffer (64 KB) when it has none. */
  public void checkCreateStreamingBuffer(DataStreamWrapper wrapper)
  {
    if (wrapper.m_streamingBuffer == null)
    {
      wrapper.m_streamingBuffer = (byte[])FileUtils.createBufferForStreaming(65536, 0);
      wrapper.m_startBufferByte = 0;
      wrapper.m_numBufferBytes = 0;
    }
  }
}
