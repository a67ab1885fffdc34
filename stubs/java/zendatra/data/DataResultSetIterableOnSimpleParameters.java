/*
 * Stand-in for the host's parameters over a result set: the values of its current row.
 */
package zendatra.data;

import zendatra.common.LocaleUtils;

public class DataResultSetIterableOnSimpleParameters implements Parameters
{
  protected DataResultSet m_resultSet;

  /** The cursor goes to the first row when isFirst. */
  public DataResultSetIterableOnSimpleParameters(DataResultSet drs, boolean isFirst)
  {
    m_resultSet = drs;
    if (isFirst)
    {
      drs.first();
    }
  }

  public String get(String name) throws DataException
  {
    String value = m_resultSet.getStringValueByName(name);
    if (value == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csParameterMissing", null, name));
    }
    return value;
  }
}
