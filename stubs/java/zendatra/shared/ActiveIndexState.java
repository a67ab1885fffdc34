/*
 * Stand-in for the host's active index state: properties of the search index in use (ActiveIndex:
 * the active collection; SearchIndexerEngineName: the engine it was built with) and the
 * SearchCollections table, kept in <DataDir>/search/activeindex.hda. save() writes them.
 */
package zendatra.shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

public class ActiveIndexState
{
  protected static Properties s_properties = new Properties();
  protected static DataResultSet s_searchCollections;

  protected static File getFile()
  {
    return new File(SharedObjects.getEnvironmentValue("DataDir"), "search/activeindex.hda");
  }

  /** Reads the saved state, if any. */
  public static synchronized void load() throws DataException, IOException
  {
    File file = getFile();
    if (file.isFile())
    {
      DataBinder binder = new DataBinder();
      try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
      {
        binder.receive(reader);
      }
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
    File file = getFile();
    file.getParentFile().mkdirs();
    try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
    {
      binder.send(w);
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to save the active index state in " + file, e);
    }
  }
}
