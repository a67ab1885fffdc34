/*
 * Stand-in for the host's query definition helper: adds a row to a set of query definitions
 * (fields name, queryStr, parameters, workspace) that Workspace.addQueryDefs registers.
 */
package zendatra.data;

import java.util.Arrays;

public class QueryUtils
{
  public static void addQueryDef(DataResultSet defs, String name, String sql, String parameters,
    String workspace)
  {
    defs.addRowWithList(Arrays.asList(name, sql, parameters, workspace));
  }
}
