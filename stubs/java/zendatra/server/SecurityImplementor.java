/*
 * Stand-in for the host's security: a user's privilege on a security group (bits 1 read,
 * 2 write, 4 delete, 8 admin). The administrator (role admin) has all of them on every group;
 * any other user who signs in (Users= in config.cfg) has read and write on the group Public and
 * nothing on other groups; the anonymous user and users a component makes (app-link users) have
 * nothing of their own. An unsecured request (Service.doUnsecuredRequestInternal) has all of them.
 */
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;

public class SecurityImplementor
{
  protected DocumentAccessSecurity m_documentAccessSecurity = new DocumentAccessSecurity(this);

  /** Sets the service's user to the named one; ServiceException (-20) when there is none. */
  public UserData loadUserData(String name, Service service, DataBinder binder) throws ServiceException
  {
    UserData user = UserStorage.getUserData(name);
    if (user == null)
    {
      throw new ServiceException(-20, LocaleUtils.encodeMessage("csUserNotFound", null, name));
    }
    service.setUserData(user);
    return user;
  }

  public DocumentAccessSecurity getDocumentAccessSecurity()
  {
    return m_documentAccessSecurity;
  }

  /** The user's privilege on the binder's dSecurityGroup (the service's user when user is null). */
  public int determinePrivilege(Service service, DataBinder binder, UserData user, boolean isQuiet)
  {
    UserData who = (user == null) ? service.getUserData() : user;
    if (service.m_isUnsecured || SecurityUtils.isUserOfRole(who, "admin"))
    {
      return 15;
    }
    return (who != null && UserStorage.isConfiguredUser(who.m_name)
      && "Public".equalsIgnoreCase(binder.getAllowMissing("dSecurityGroup"))) ? 3 : 0;
  }
}
