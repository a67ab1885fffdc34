/*
 * Stand-in for the host's document access check: the privilege the user has on a document
 * (m_userPriv) and the one a request wants (m_desiredPriv), as SecurityImplementor rates them.
 */
package zendatra.server;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;

public class DocumentAccessSecurity
{
  public int m_userPriv;
  public int m_desiredPriv;
  protected SecurityImplementor m_security;

  public DocumentAccessSecurity(SecurityImplementor security)
  {
    m_security = security;
  }

  /** The service user's privilege on the security group of the row's document. */
  public int determineBestPrivilege(Service service, DataBinder binder, ResultSet row)
  {
    DataBinder groupBinder = new DataBinder();
    String group = row.getStringValueByName("dSecurityGroup");
    groupBinder.putLocal("dSecurityGroup", (group == null) ? "" : group);
    m_userPriv = m_security.determinePrivilege(service, groupBinder, service.getUserData(), true);
    return m_userPriv;
  }
}
