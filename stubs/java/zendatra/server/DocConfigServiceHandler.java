/*
 * Stand-in for the host's configuration services: document profiles (rows of the
 * DocumentProfiles table; the field that selects a profile is the DocProfileTriggerField
 * setting), document types (the DocTypes table), the metadata fields (the shared tables
 * StandardDisplayFields and DocMetaDefinition) as display fields and as configuration, and the
 * user's permissions. A missing profile or type fails with -16. The
 * stand-in numbers every check-in that names no item, so auto-numbering is always on.
 */
package zendatra.server;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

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

  /** GET_DOC_METADATA_INFO: the custom metadata fields and the two switches a form needs. */
  public void loadDocMetaInfo()
  {
    m_binder.putLocal("isAutoNumber", "1");
    m_binder.putLocal("useAccounts", useAccounts());
    m_binder.addResultSet("DocMetaDefinition", copyOf(SharedObjects.getTable("DocMetaDefinition")));
  }

  /**
   * GET_DOC_CONFIG_INFO: server name and switches, the custom metadata fields, the check-in
   * defaults (DOC_DEFAULT_INFO: the user as author, each field's default value) and the loaded
   * components as Features.
   */
  public void loadDocConfigInfo()
  {
    m_binder.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
    m_binder.putLocal("IsAutoNumber", "1");
    m_binder.putLocal("UseAccounts", useAccounts());
    DataResultSet fields = copyOf(SharedObjects.getTable("DocMetaDefinition"));
    m_binder.addResultSet("DocMetaDefinition", fields);
    List<String> names = new ArrayList<>(List.of("dDocAuthor"));
    List<String> defaults = new ArrayList<>(List.of(m_binder.getLocal("dUser")));
    for (boolean more = fields.first(); more; more = fields.next())
    {
      names.add(fields.getStringValueByName("dName"));
      defaults.add(fields.getStringValueByName("dDefaultValue"));
    }
    DataResultSet defaultInfo = new DataResultSet(names);
    defaultInfo.addRowWithList(defaults);
    m_binder.addResultSet("DOC_DEFAULT_INFO", defaultInfo);
    DataResultSet features = new DataResultSet(List.of("idcFeatureName", "idcComponentName"));
    for (String component : SharedObjects.getEnvironmentValue("Components").split("[\\s,]+"))
    {
      features.addRowWithList(List.of(component, component));
    }
    m_binder.addResultSet("Features", features);
  }

  /**
   * GET_DISPLAY_FIELDS: the standard and custom metadata fields as DisplayFieldInfo, the values
   * of each option list field as <list>.options (the list names a table), and for dpAction=Search
   * the search operators and the fields by search type. An option list names a shared table, or
   * else a database table.
   */
  public void loadDisplayFields() throws DataException
  {
    DataResultSet info = new DataResultSet(List.of("fieldName", "fieldLabel", "fieldType", "isRequired",
      "isOptionList", "optionListKey", "defaultValue", "isReadOnly"));
    boolean isReadOnly = "Info".equals(m_binder.getLocal("dpAction"));
    for (String table : new String[] { "StandardDisplayFields", "DocMetaDefinition" })
    {
      DataResultSet fields = SharedObjects.getTable(table);
      for (int row = 0; row < fields.getNumRows(); row++)
      {
        List<String> values = fields.getRowValues(row);
        String key = values.get(fields.getFieldInfoIndex("dOptionListKey"));
        info.addRowWithList(List.of(values.get(fields.getFieldInfoIndex("dName")),
          values.get(fields.getFieldInfoIndex("dCaption")), values.get(fields.getFieldInfoIndex("dType")),
          values.get(fields.getFieldInfoIndex("dIsRequired")), key.isEmpty() ? "0" : "1", key,
          values.get(fields.getFieldInfoIndex("dDefaultValue")), isReadOnly ? "1" : "0"));
        if (!key.isEmpty())
        {
          DataResultSet shared = SharedObjects.getTable(key);
          m_binder.addResultSet(key + ".options", (shared != null) ? copyOf(shared)
            : m_workspace.createResultSetSQL("SELECT * FROM " + key));
        }
      }
    }
    m_binder.addResultSet("DisplayFieldInfo", info);
    if (!"Search".equals(m_binder.getLocal("dpAction")))
    {
      return;
    }
    m_binder.putLocal("SearchConjunction", "<AND>");
    m_binder.putLocal("FullTextSearch", "0");
    for (String type : new String[] { "Text", "Date", "Integer" })
    {
      DataResultSet byType = new DataResultSet(List.of("fieldName", "fieldLabel"));
      for (boolean more = info.first(); more; more = info.next())
      {
        String fieldType = info.getStringValueByName("fieldType");
        if (fieldType.equals(type) || (type.equals("Integer") && fieldType.equals("Int")))
        {
          byType.addRowWithList(List.of(info.getStringValueByName("fieldName"), info.getStringValueByName("fieldLabel")));
        }
      }
      m_binder.addResultSet("Search" + type + "Field", byType);
    }
    info.first();
  }

  protected static String useAccounts()
  {
    return StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseAccounts"), false) ? "1" : "0";
  }

  /**
   * GET_USER_PERMISSIONS: the user's name, the security groups with the user's privilege in each
   * (as SecurityImplementor rates it) and the UserSecurityFlags row (IsAdmin for the role admin).
   */
  public void loadUserPermissions()
  {
    UserData user = m_service.getUserData();
    m_binder.putLocal("dName", user.m_name);
    DataResultSet groups = new DataResultSet(List.of("dGroupName", "privilege"));
    DataResultSet securityGroups = SharedObjects.getTable("securityGroups");
    for (int row = 0; row < securityGroups.getNumRows(); row++)
    {
      DataBinder groupBinder = new DataBinder();
      groupBinder.putLocal("dSecurityGroup", securityGroups.getRowValues(row).get(0));
      groups.addRowWithList(List.of(groupBinder.getLocal("dSecurityGroup"), Integer.toString(
        m_service.getSecurityImplementor().determinePrivilege(m_service, groupBinder, user, true))));
    }
    m_binder.addResultSet("SecurityGroups", groups);
    DataResultSet flags = new DataResultSet(List.of("IsAdmin"));
    flags.addRowWithList(List.of(SecurityUtils.isUserOfRole(user, "admin") ? "1" : "0"));
    m_binder.addResultSet("UserSecurityFlags", flags);
  }

  /** A copy of a shared table, so that a request moves no other request's cursor. */
  protected static DataResultSet copyOf(DataResultSet table)
  {
    DataResultSet copy = new DataResultSet();
    copy.copy(table);
    return copy;
  }
}
