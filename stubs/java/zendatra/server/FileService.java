/*
 * Stand-in for the host's file service: a service whose reply can be a file. A handler names the
 * file, the name the client sees and its content type; setSendFile(false) sends the data instead.
 */
package zendatra.server;

public class FileService extends Service
{
  public void setSendFile(boolean isSendFile)
  {
    m_downloadStream = isSendFile ? getDownloadStream(true) : null;
  }

  public void setFile(String filePath)
  {
    getDownloadStream(true).m_filePath = filePath;
  }

  public void setDownloadName(String name)
  {
    getDownloadStream(true).m_clientFileName = name;
  }

  public void setDownloadFormat(String format)
  {
    getDownloadStream(true).m_dataType = format;
  }
}
