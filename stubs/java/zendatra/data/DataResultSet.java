/*
 * Stand-in for the host's in-memory result set: a field list and rows of strings, with a
 * cursor that starts on the first row.
 */
package zendatra.data;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet implements ResultSet
{
  protected List<String> m_fields = new ArrayList<>();
  protected List<List<String>> m_rows = new ArrayList<>();
  protected int m_currentRow = 0;

  public DataResultSet()
  {
  }

  public DataResultSet(List<String> fields)
  {
    m_fields.addAll(fields);
  }

  public boolean isEmpty()
  {
    return m_rows.isEmpty();
  }

  public boolean isRowPresent()
  {
    return m_currentRow >= 0 && m_currentRow < m_rows.size();
  }

  public boolean first()
  {
    m_currentRow = 0;
    return isRowPresent();
  }

  public boolean next()
  {
    m_currentRow++;
    return isRowPresent();
  }

  public int getNumRows()
  {
    return m_rows.size();
  }

  public int getCurrentRow()
  {
    return m_currentRow;
  }

  public void setCurrentRow(int row)
  {
    m_currentRow = row;
  }

  public int getNumFields()
  {
    return m_fields.size();
  }

  public String getFieldName(int index)
  {
    return m_fields.get(index);
  }

  /** The field's column, or -1 when there is no such field. */
  public int getFieldInfoIndex(String name)
  {
    return m_fields.indexOf(name);
  }

  public String getStringValue(int index)
  {
    return m_rows.get(m_currentRow).get(index);
  }

  public String getStringValueByName(String name)
  {
    int index = getFieldInfoIndex(name);
    if (index < 0 || !isRowPresent())
    {
      return null;
    }
    return getStringValue(index);
  }

  /** The values of a row, in field order. */
  public java.util.Vector<String> getRowValues(int row)
  {
    return new java.util.Vector<>(m_rows.get(row));
  }

  /** Adds a row; values are taken in field order, as strings, null as empty. */
  public void addRowWithList(List<?> values)
  {
    List<String> row = new ArrayList<>();
    for (Object value : values)
    {
      row.add((value == null) ? "" : value.toString());
    }
    m_rows.add(row);
  }
}
