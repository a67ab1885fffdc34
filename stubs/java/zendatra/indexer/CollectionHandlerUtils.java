/*
 * Stand-in for the host's collection helpers: the active collection is ActiveIndexState's
 * ActiveIndex (else the first of the engine's collections); during a rebuild the collection
 * written is the first of the engine's other collections.
 */
package zendatra.indexer;

import zendatra.data.DataResultSet;
import zendatra.shared.ActiveIndexState;

public class CollectionHandlerUtils
{
  public static String getActiveIndex(boolean isRebuild, DataResultSet collections)
  {
    String active = ActiveIndexState.getActiveProperty("ActiveIndex");
    for (boolean more = collections != null && collections.first(); more; more = collections.next())
    {
      String id = collections.getStringValue(0);
      if (active == null || active.isEmpty())
      {
        active = id;
      }
      if (isRebuild && !id.equalsIgnoreCase(active))
      {
        return id;
      }
    }
    return active;
  }
}
