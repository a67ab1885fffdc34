/*
 * Stand-in for the host's user store. The users who sign in are those of config.cfg (Users=);
 * other users (for example those a component creates) have a row in the Users table. A user's
 * profile (dFullName, dEmail, dUserAuthType, dUserLocale, dUserTimeZone) is that table's row when
 * there is one. sysadmin is the administrator (role admin).
 */
package zendatra.server;

import java.util.Properties;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class UserStorage
{
  /** The user, or null when there is no such user. */
  public static UserData getUserData(String name)
  {
    try
    {
      return retrieveUserDatabaseProfileData(name, WorkspaceUtils.getWorkspace("system"), null);
    }
    catch (DataException e)
    {
      return null;
    }
  }

  public static UserData retrieveUserDatabaseProfileData(String name, Workspace ws,
    ExecutionContext cxt) throws DataException
  {
    if (name == null || name.isEmpty())
    {
      return null;
    }
    DataBinder params = new DataBinder();
    params.putLocal("dName", name);
    ResultSet row = ws.createResultSet("QuserProfile", params);
    if (row.isEmpty() && !isConfiguredUser(name))
    {
      return null;
    }
    UserData user = new UserData(name);
    for (int i = 0; !row.isEmpty() && i < row.getNumFields(); i++)
    {
      String value = row.getStringValue(i);
      if (!value.isEmpty())
      {
        user.m_properties.put(row.getFieldName(i), value);
      }
    }
    if (SecurityUtils.ADMIN_USER.equals(name))
    {
      user.m_roles.add("admin");
    }
    return user;
  }

  protected static boolean isConfiguredUser(String name)
  {
    for (String entry : StringUtils.parseArray(SharedObjects.getEnvironmentValue("Users"), ',', ','))
    {
      if (entry.split(":", 2)[0].trim().equals(name))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the user named by the binder's dName (user null) or updates user's profile with the
   * profile values the binder has.
   */
  public static void storeUserDatabaseProfileData(UserData user, DataBinder binder, Workspace ws,
    Service service) throws DataException, ServiceException
  {
    DataBinder params = new DataBinder();
    params.setLocalData((Properties)binder.getLocalData().clone());
    if (user != null)
    {
      params.putLocal("dName", user.m_name);
    }
    if (ws.createResultSet("QuserProfile", params).isEmpty())
    {
      ws.execute("IuserProfile", params);
    }
    ws.execute("UuserProfile", params);
    if (user != null)
    {
      user.m_properties.putAll(params.getLocalData());
    }
  }
}
