/*
 * Stand-in for the host's active index state: properties of the search index in use (ActiveIndex:
 * the active collection; SearchIndexerEngineName: the engine it was built with) and the
 * SearchCollections table, kept in <DataDir>/search/activeindex.hda. save() writes them.
 */
package zendatra.shared;

import java.util.Properties;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;

public class ActiveIndexState
{
  protected static Properties s_properties = new Properties();
  protected static DataResultSet s_searchCollections;

  protected static String getDirectory()
  {
    return SharedObjects.getEnvironmentValue("DataDir") + "/search";
  }

  /** Reads the saved state, if any. */
  public static synchronized void load() throws ServiceException
  {
    DataBinder binder = ResourceUtils.readDataBinder(getDirectory(), "activeindex.hda");
    if (binder != null)
    {
      s_properties.putAll(binder.getLocalData());
      s_searchCollections = (DataResultSet)binder.getResultSet("SearchCollections");
    }
  }

  public static String getActiveProperty(String key)
  {
    return s_properties.getProperty(key);
  }

  public static void setActiveProperty(String key, String value)
  {
    s_properties.put(key, value);
  }

  public static void setSearchCollections(DataResultSet collections)
  {
    s_searchCollections = collections;
  }

  public static synchronized void save() throws ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.setLocalData((Properties)s_properties.clone());
    if (s_searchCollections != null)
    {
      binder.addResultSet("SearchCollections", s_searchCollections);
    }
    ResourceUtils.serializeDataBinder(getDirectory(), "activeindex.hda", binder, true, false);
  }
}
