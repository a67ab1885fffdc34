/*
 * Stand-in for the host's resource table: rows of strings.
 */
package zendatra.common;

import java.util.ArrayList;
import java.util.List;

public class Table
{
  public List<String[]> m_rows = new ArrayList<>();

  public int getNumRows()
  {
    return m_rows.size();
  }

  public String[] getRow(int index)
  {
    return m_rows.get(index);
  }
}
