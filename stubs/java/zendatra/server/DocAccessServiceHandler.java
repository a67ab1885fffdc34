/*
 * Stand-in for the host's document access check, as service actions:
 *   checkDocSecurity:<letters>  the user needs the privilege (R, RW, RWD) on the revision in DOC_INFO
 *                               (else the first of REVISION_HISTORY)
 *   checkCheckinSecurity        a check-in needs write on the item (its latest revision, or for a new
 *                               item the request's dSecurityGroup) and on the security group it is
 *                               given when that is new or changed (the hook checkMetaChangeSecurity
 *                               may allow that); then the hook postMetaFileValidation sees the
 *                               request's files
 * The hook checkExtendedSecurityModelDocAccess sees the privilege wanted (desiredPrivilege) and the
 * item's security values (securityProfileResultSet) and may grant access (securityResult TRUE);
 * otherwise the hook skipAccessSecurityCheck may set the user's privilege (the cached
 * DocumentAccessSecurity's m_userPriv, return value TRUE), else the user's best privilege on the
 * item's group decides. An unsecured request passes without either hook.
 */
package zendatra.server;

import java.util.Arrays;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.SecurityAccessListUtils;

public class DocAccessServiceHandler extends ServiceHandler
{
  public void checkDocSecurity() throws DataException, ServiceException
  {
    ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
    checkDocAccess((docInfo != null) ? docInfo : m_binder.getResultSet("REVISION_HISTORY"),
      SecurityAccessListUtils.parsePrivilegeRights(m_service.getCurrentAction().getParamAt(0)));
  }

  public void checkCheckinSecurity() throws DataException, ServiceException
  {
    ResultSet latest = m_workspace.createResultSet("QlatestRevByName", m_binder);
    DataResultSet request = new DataResultSet(new String[] { "dSecurityGroup", "dDocAccount" });
    request.addRowWithList(Arrays.asList(m_binder.getLocal("dSecurityGroup"), m_binder.getLocal("dDocAccount")));
    request.first();
    checkDocAccess(latest.isEmpty() ? request : latest, 2);
    m_service.setCachedObject("checkMeta:isNewDoc", latest.isEmpty());
    boolean isSameGroup = !latest.isEmpty()
      && latest.getStringValueByName("dSecurityGroup").equals(m_binder.getLocal("dSecurityGroup"));
    if (m_service.executeFilter("checkMetaChangeSecurity") != 1 && !isSameGroup
      && (bestPrivilege(request, 2) & 2) == 0)
    {
      throw insufficientPrivilege();
    }
    m_service.executeFilter("postMetaFileValidation");
  }

  protected void checkDocAccess(ResultSet row, int desired) throws DataException, ServiceException
  {
    if (m_service.m_isUnsecured)
    {
      return;
    }
    m_service.setCachedObject("desiredPrivilege", desired);
    m_service.setCachedObject("securityProfileResultSet", row);
    m_service.executeFilter("checkExtendedSecurityModelDocAccess");
    if (Boolean.TRUE.equals(m_service.getCachedObject("securityResult")))
    {
      return;
    }
    DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
    das.m_desiredPriv = desired;
    m_service.setCachedObject("DocumentAccessSecurity", das);
    m_service.setReturnValue(null);
    m_service.executeFilter("skipAccessSecurityCheck");
    int privilege = Boolean.TRUE.equals(m_service.getReturnValue()) ? das.m_userPriv : bestPrivilege(row, desired);
    if ((privilege & desired) != desired)
    {
      throw insufficientPrivilege();
    }
  }

  protected int bestPrivilege(ResultSet row, int desired)
  {
    DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
    das.m_desiredPriv = desired;
    row.first();
    return das.determineBestPrivilege(m_service, m_binder, row);
  }

  protected ServiceException insufficientPrivilege()
  {
    return new ServiceException(-20, LocaleUtils.encodeMessage("csInsufficientPrivilege", null,
      m_service.getServiceData().m_name));
  }
}
