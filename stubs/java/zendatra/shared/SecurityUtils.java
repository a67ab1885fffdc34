/*
 * Stand-in for the host's security helpers. Users sign in from config.cfg (Users=); the user
 * sysadmin is the administrator, with the role admin.
 */
package zendatra.shared;

public class SecurityUtils
{
  public static final String ADMIN_USER = "sysadmin";

  /** The user record of a signed-in user: sysadmin gets the role admin. */
  public static UserData createUserData(String name)
  {
    UserData user = new UserData(name);
    if (ADMIN_USER.equals(name))
    {
      user.m_roles.add("admin");
    }
    return user;
  }

  public static UserData createDefaultAdminUserData()
  {
    return createUserData(ADMIN_USER);
  }

  public static boolean isUserOfRole(UserData user, String role)
  {
    return user != null && user.m_roles.contains(role);
  }
}
