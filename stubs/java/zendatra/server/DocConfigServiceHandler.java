/*
 * Stand-in for the host's configuration services: document profiles (rows of the
 * DocumentProfiles table; the field that selects a profile is the DocProfileTriggerField
 * setting) and document types (the DocTypes table). A missing profile or type fails with -16.
 */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.shared.SharedObjects;

public class DocConfigServiceHandler extends ServiceHandler
{
  public void loadDocProfileTrigger()
  {
    m_binder.putLocal("dpTriggerField", SharedObjects.getEnvironmentValue("DocProfileTriggerField"));
    m_binder.putLocal("defFileExists", "true");
  }

  /** Puts the stored values of the profile dpName into the local data. */
  public void loadDocProfile() throws DataException, ServiceException
  {
    ResultSet row = checkRow("QdocProfile", "dpName", "document profile", true);
    for (int i = 0; i < row.getNumFields(); i++)
    {
      m_binder.putLocal(row.getFieldName(i), row.getStringValue(i));
    }
  }

  public void addDocProfile() throws DataException, ServiceException
  {
    checkRow("QdocProfile", "dpName", "document profile", false);
    m_workspace.execute("IdocProfile", m_binder);
  }

  public void editDocProfile() throws DataException, ServiceException
  {
    checkRow("QdocProfile", "dpName", "document profile", true);
    m_workspace.execute("UdocProfile", m_binder);
  }

  public void deleteDocProfile() throws DataException, ServiceException
  {
    checkRow("QdocProfile", "dpName", "document profile", true);
    m_workspace.execute("DdocProfile", m_binder);
  }

  public void editDocType() throws DataException, ServiceException
  {
    checkRow("QdocType", "dDocType", "document type", true);
    m_workspace.execute("UdocType", m_binder);
  }

  /** Deletes the type dDocType unless a revision still has it. */
  public void deleteDocType() throws DataException, ServiceException
  {
    checkRow("QdocType", "dDocType", "document type", true);
    if (!m_workspace.createResultSet("QdocTypeInUse", m_binder).isEmpty())
    {
      throw new ServiceException("Unable to delete the document type '" + m_binder.getLocal("dDocType")
        + "': content items have it.");
    }
    m_workspace.execute("DdocType", m_binder);
  }

  /**
   * Requires the local key and runs the query for it; fails when the row is missing (-16) and
   * mustExist is set, or present and mustExist is not.
   */
  protected ResultSet checkRow(String query, String key, String what, boolean mustExist)
    throws DataException, ServiceException
  {
    String value = m_binder.getLocal(key);
    if (value == null || value.trim().isEmpty())
    {
      throw new ServiceException("A value for " + key + " is required.");
    }
    ResultSet rs = m_workspace.createResultSet(query, m_binder);
    if (rs.isEmpty() == mustExist)
    {
      throw new ServiceException(mustExist ? -16 : -1, "The " + what + " '" + value + "' "
        + (mustExist ? "does not exist." : "already exists."));
    }
    return rs;
  }
}
