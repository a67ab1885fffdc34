/*
 * Stand-in for the host's user profile topic: an HDA file <DataDir>/users/<user>/<topic>.hda
 * whose result sets are the topic's lists.
 */
package zendatra.shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class TopicInfo
{
  protected File m_file;

  public TopicInfo(String user, String topic)
  {
    m_file = new File(SharedObjects.getEnvironmentValue("DataDir"), "users/" + user + "/" + topic + ".hda");
  }

  /** The topic's list of that name; empty when the user has none (or it cannot be read, logged). */
  public ResultSet retrieveResultSet(String name, ExecutionContext cxt)
  {
    DataBinder data = new DataBinder();
    if (m_file.exists())
    {
      try (BufferedReader reader = Files.newBufferedReader(m_file.toPath(), StandardCharsets.UTF_8))
      {
        data.receive(reader);
      }
      catch (IOException | DataException e)
      {
        Report.error("userprofile", LocaleUtils.encodeMessage("csUnableToReadFile", null, m_file), e);
      }
    }
    ResultSet rs = data.getResultSet(name);
    return (rs == null) ? new DataResultSet() : rs;
  }
}
