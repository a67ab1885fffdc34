/*
 * Stand-in for the host's search design loader. The index design of every engine and cycle is the
 * document metadata: the columns of the Revisions table (FieldInfo per name; design properties
 * baseTable, relColumn, type, dIsPlaceholderField), with dSecurityGroup and dDocAccount (when
 * present) as security fields, and the engine's full-text field when it names one (setting
 * SearchFullTextField_<engine>, no base table). The current design per engine is kept once loaded
 * or set.
 */
package zendatra.server;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

public class SearchLoader
{
  protected static Map<String, IndexerCollectionData> s_currentDesigns = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public static IndexerCollectionData retrieveIndexDesignWithCycleId(String engineName, String cycleId)
    throws DataException, ServiceException
  {
    IndexerCollectionData data = new IndexerCollectionData();
    FieldInfo[] columns = WorkspaceUtils.getWorkspace("system").getColumnList("Revisions");
    for (FieldInfo fi : columns)
    {
      data.m_fieldInfos.put(fi.m_name, fi);
      Properties design = new Properties();
      design.put("baseTable", "Revisions");
      design.put("relColumn", "dID");
      design.put("type", fi.getTypeName());
      design.put("dIsPlaceholderField", "0");
      data.m_fieldDesignMap.put(fi.m_name, design);
      if (fi.m_name.equals("dSecurityGroup") || fi.m_name.equals("dDocAccount"))
      {
        data.m_securityInfos.add(fi.m_name);
      }
    }
    String textField = SharedObjects.getEnvironmentValue("SearchFullTextField_" + engineName);
    if (textField != null && !textField.isEmpty())
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = textField;
      data.m_fieldInfos.put(fi.m_name, fi);
      Properties design = new Properties();
      design.put("type", fi.getTypeName());
      design.put("dIsPlaceholderField", "0");
      data.m_fieldDesignMap.put(fi.m_name, design);
    }
    return data;
  }

  public static IndexerCollectionData retrieveSearchDesign(String engineName)
    throws DataException, ServiceException
  {
    return retrieveIndexDesignWithCycleId(engineName, "update");
  }

  /** The current design of the engine, or null when none is loaded. */
  public static IndexerCollectionData getCurrentSearchableFields(String engineName)
  {
    return s_currentDesigns.get(engineName);
  }

  public static IndexerCollectionData getCurrentSearchableFieldsAllowInit(String engineName)
    throws ServiceException
  {
    IndexerCollectionData data = s_currentDesigns.get(engineName);
    if (data == null)
    {
      try
      {
        data = retrieveSearchDesign(engineName);
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }
      s_currentDesigns.put(engineName, data);
    }
    return data;
  }

  public static void setCurrentIndexDesign(String engineName, IndexerCollectionData data)
  {
    s_currentDesigns.put(engineName, data);
  }
}
