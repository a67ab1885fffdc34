/*
 * Stand-in for the host's start-up loader, the execution context of the start-up hooks. It keeps
 * the database configuration values (section, name, version -> value) that components use to run
 * one-time updates, in the core table DBConfig.
 */
package zendatra.server;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class IdcExtendedLoader extends ExecutionContextAdaptor
{
  protected Workspace m_workspace;

  public IdcExtendedLoader(Workspace ws)
  {
    m_workspace = ws;
  }

  /** The value, or null when none was set. */
  public String getDBConfigValue(String section, String name, String version) throws DataException
  {
    ResultSet rs = m_workspace.createResultSetSQL(
      "SELECT dValue FROM DBConfig WHERE dSection = ? AND dName = ? AND dVersion = ?", section, name, version);
    return rs.isEmpty() ? null : rs.getStringValue(0);
  }

  public void setDBConfigValue(String section, String name, String version, String value) throws DataException
  {
    m_workspace.executeSQL("MERGE INTO DBConfig (dSection, dName, dVersion, dValue) KEY (dSection, dName, dVersion)"
      + " VALUES (?, ?, ?, ?)", section, name, version, value);
  }
}
