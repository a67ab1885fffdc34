/*
 * Stand-in for the host's resource tables: a dynamic table is the shared table of that name from
 * the component definitions (see zendatra.server.ComponentLoader).
 */
package zendatra.common;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class ResourceContainerUtils
{
  /** The table, or null when no component defines it. */
  public static Table getDynamicTableResource(String name)
  {
    DataResultSet drs = SharedObjects.getTable(name);
    if (drs == null)
    {
      return null;
    }
    Table table = new Table();
    for (int row = 0; row < drs.getNumRows(); row++)
    {
      table.m_rows.add(drs.getRowValues(row).toArray(new String[0]));
    }
    return table;
  }
}
