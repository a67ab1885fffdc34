/*
 * Stand-in for the host's indexer configuration of one search engine and cycle: values (the
 * settings, with values set for the cycle in front) and tables. The table "CollectionID" lists
 * the engine's collections (field CollectionID), from the shared table SearchIndexerCollections
 * (engine, CollectionID); other names are shared tables.
 */
package zendatra.indexer;

import java.util.List;
import java.util.Properties;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class IndexerConfig
{
  public String m_engineName;
  protected Properties m_values;

  public IndexerConfig(String engineName)
  {
    m_engineName = engineName;
    m_values = new Properties(SharedObjects.getEnvironment());
  }

  public String getValue(String key)
  {
    return m_values.getProperty(key);
  }

  public String getConfigValue(String key)
  {
    return getValue(key);
  }

  public void setValue(String key, String value)
  {
    m_values.put(key, value);
  }

  public DataResultSet getTable(String name)
  {
    return name.equals("CollectionID") ? getTable(m_engineName, name) : SharedObjects.getTable(name);
  }

  public DataResultSet getTable(String engineName, String name)
  {
    DataResultSet ids = new DataResultSet(new String[] { "CollectionID" });
    String list = SharedObjects.getEnvironmentValue("SearchCollectionIDs_" + engineName);
    for (String id : (list == null) ? new String[0] : list.split("\\s*,\\s*"))
    {
      ids.addRowWithList(List.of(id));
    }
    return ids;
  }
}
