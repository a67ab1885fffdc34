/*
 * Stand-in for the host's security helpers. Users sign in from config.cfg (Users=); the user
 * sysadmin is the administrator, with the role admin (see zendatra.server.UserStorage). A request
 * without credentials runs as the user anonymous, who has no rights of its own.
 */
package zendatra.shared;

import zendatra.server.UserStorage;

public class SecurityUtils
{
  public static final String ADMIN_USER = "sysadmin";
  public static final String ANONYMOUS_USER = "anonymous";

  public static UserData createDefaultAdminUserData()
  {
    UserData user = UserStorage.getUserData(ADMIN_USER);
    if (user == null)
    {
      user = new UserData(ADMIN_USER);
      user.m_roles.add("admin");
    }
    return user;
  }

  public static boolean isUserOfRole(UserData user, String role)
  {
    return user != null && user.m_roles.contains(role);
  }
}
