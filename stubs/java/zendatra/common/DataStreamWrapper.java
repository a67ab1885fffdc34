/*
 * Stand-in for the host's download description: the file a service hands back, the name the
 * client sees and its content type.
 */
package zendatra.common;

public class DataStreamWrapper
{
  public String m_filePath;
  public String m_clientFileName;
  public String m_dataType;

  public DataStreamWrapper(String filePath, String clientFileName, String dataType)
  {
    m_filePath = filePath;
    m_clientFileName = clientFileName;
    m_dataType = dataType;
  }
}
