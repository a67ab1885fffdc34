/*
 * Stand-in for the host's user profile topic: an HDA file <DataDir>/users/<user>/<topic>.hda
 * whose result sets are the topic's lists.
 */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

public class TopicInfo
{
  protected String m_dir;
  protected String m_file;

  public TopicInfo(String user, String topic)
  {
    m_dir = SharedObjects.getEnvironmentValue("DataDir") + "/users/" + user;
    m_file = topic + ".hda";
  }

  /** The topic's list of that name; empty when the user has none (or it cannot be read, logged). */
  public ResultSet retrieveResultSet(String name, ExecutionContext cxt)
  {
    DataBinder data = new DataBinder();
    try
    {
      ResourceUtils.serializeDataBinder(m_dir, m_file, data, false, false);
    }
    catch (ServiceException e)
    {
      Report.error("userprofile", e.getMessage(), e);
    }
    ResultSet rs = data.getResultSet(name);
    return (rs == null) ? new DataResultSet() : rs;
  }
}
