/*
 * Stand-in for the host's search indexer helpers: the configured engine (SearchIndexerEngineName),
 * its indexer configuration per cycle, the query format, and whether the engine differs from the
 * one the active index was built with (ActiveIndexState SearchIndexerEngineName).
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.indexer.IndexerConfig;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

public class SearchIndexerUtils
{
  public static String getSearchEngineName(ExecutionContext cxt)
  {
    return getProperEngineName(SharedObjects.getEnvironmentValue("SearchIndexerEngineName"));
  }

  /** The engine name in the host's form (upper case), or null. */
  public static String getProperEngineName(String engineName)
  {
    return (engineName == null) ? null : engineName.trim().toUpperCase();
  }

  public static IndexerConfig getIndexerConfig(ExecutionContext cxt, String cycleId)
  {
    return new IndexerConfig(getSearchEngineName(cxt));
  }

  /** The request's SearchQueryFormat, else the setting, else Universal. */
  public static String getSearchQueryFormat(DataBinder binder, ExecutionContext cxt)
  {
    String format = (binder == null) ? null : binder.getLocal("SearchQueryFormat");
    if (format == null || format.isEmpty())
    {
      format = SharedObjects.getEnvironmentValue("SearchQueryFormat");
    }
    return (format == null || format.isEmpty()) ? "Universal" : format;
  }

  public static boolean hasIndexerChanged(String engineName) throws DataException
  {
    String built = ActiveIndexState.getActiveProperty("SearchIndexerEngineName");
    return built != null && !built.equalsIgnoreCase(engineName);
  }
}
