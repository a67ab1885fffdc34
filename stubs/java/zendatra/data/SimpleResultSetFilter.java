/*
 * Stand-in for the host's plain row filter: keeps every row, up to m_maxRows when
 * m_isFilterMaxRows.
 */
package zendatra.data;

import java.util.List;

public class SimpleResultSetFilter implements ResultSetFilter
{
  public boolean m_isFilterMaxRows;
  public int m_maxRows;

  public int checkRow(String value, int numRows, List<String> row)
  {
    return (m_isFilterMaxRows && numRows >= m_maxRows) ? -1 : 1;
  }
}
