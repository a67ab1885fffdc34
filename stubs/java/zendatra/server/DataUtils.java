/*
 * Stand-in for the host's data source lookup: a data source is a row of the shared table
 * DataSources (name, queryStr, parameters) from the component definitions.
 */
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class DataUtils
{
  /** The data source's SQL; DataException when there is no such data source. */
  public static String lookupSQL(String dataSource) throws DataException
  {
    return lookupDataSource(dataSource)[0];
  }

  /** { SQL, parameters } of the data source. */
  public static String[] lookupDataSource(String dataSource) throws DataException
  {
    DataResultSet table = SharedObjects.getTable("DataSources");
    if (table != null && dataSource != null && table.findRow(table.getFieldInfoIndex("name"), dataSource) != null)
    {
      String params = table.getStringValueByName("parameters");
      return new String[] { table.getStringValueByName("queryStr"), (params == null) ? "" : params };
    }
    throw new DataException(LocaleUtils.encodeMessage("csDataSourceNotDefined", null, dataSource));
  }
}
