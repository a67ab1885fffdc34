/*
 * Stand-in for the host's workspace registry: the start registers the system database as
 * "system"; the static query helpers run on it.
 */
package zendatra.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.Report;

public class WorkspaceUtils
{
  protected static Map<String, Workspace> s_workspaces = new ConcurrentHashMap<>();

  public static void addWorkspace(String name, Workspace ws)
  {
    s_workspaces.put(name, ws);
  }

  /** The named workspace, or null. */
  public static Workspace getWorkspace(String name)
  {
    return s_workspaces.get(name);
  }

  public static ResultSet createResultSet(String query, Parameters params) throws DataException
  {
    return getWorkspace("system").createResultSet(query, params);
  }

  public static long execute(String query, Parameters params) throws DataException
  {
    return getWorkspace("system").execute(query, params);
  }

  public static ResultSet createForwardOnlyResultSet(Workspace ws, String query, Parameters params)
    throws DataException
  {
    return ws.createResultSet(query, params);
  }

  /** Whether the table exists; false, logged, when the database cannot be asked. */
  public static boolean doesTableExist(Workspace ws, String table, String[] columns)
  {
    try
    {
      DataResultSet drs = ws.createResultSetSQL(
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", table);
      return !drs.getStringValue(0).equals("0");
    }
    catch (DataException e)
    {
      Report.error("database", null, e);
      return false;
    }
  }

  /** Edition-based redefinition is an Oracle database mode; H2 has none. */
  public static boolean EBRModeActive(Workspace ws)
  {
    return false;
  }
}
