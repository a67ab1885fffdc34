/*
 * Stand-in for the host's in-memory result set: a field list and rows of strings, with a cursor
 * that starts on the first row. Its current row's values can also be read as streams.
 * Merging: merge and mergeWithFlags match rows on a key field; a matching row gets the other
 * set's values (unless mergeWithFlags has flag 128, which only adds missing rows), other rows are
 * appended. mergeWithFlags with flag 16 first adds the other set's fields.
 */
package zendatra.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;

public class DataResultSet implements ResultSet, DataStreamValue
{
  protected List<FieldInfo> m_fields = new ArrayList<>();
  protected List<List<String>> m_rows = new ArrayList<>();
  protected int m_currentRow = 0;
  protected boolean m_isCopyAborted;
  protected IdcDateFormat m_dateFormat;

  public DataResultSet()
  {
  }

  public DataResultSet(String[] fields)
  {
    this(Arrays.asList(fields));
  }

  public DataResultSet(List<String> fields)
  {
    for (String name : fields)
    {
      addField(name, 6);
    }
  }

  protected FieldInfo addField(String name, int type)
  {
    FieldInfo fi = new FieldInfo();
    fi.m_name = name;
    fi.m_type = type;
    fi.m_index = m_fields.size();
    m_fields.add(fi);
    for (List<String> row : m_rows)
    {
      row.add("");
    }
    return fi;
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

  public boolean last()
  {
    m_currentRow = m_rows.size() - 1;
    return isRowPresent();
  }

  public boolean next()
  {
    m_currentRow++;
    return isRowPresent();
  }

  public int skip(int count)
  {
    int skipped = Math.max(0, Math.min(count, m_rows.size() - m_currentRow));
    m_currentRow += skipped;
    return skipped;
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
    return m_fields.get(index).m_name;
  }

  /** The field's column, or -1 when there is no such field. */
  public int getFieldInfoIndex(String name)
  {
    for (FieldInfo fi : m_fields)
    {
      if (fi.m_name.equals(name))
      {
        return fi.m_index;
      }
    }
    return -1;
  }

  public boolean getFieldInfo(String name, FieldInfo fi)
  {
    int index = getFieldInfoIndex(name);
    if (index >= 0)
    {
      getIndexFieldInfo(index, fi);
    }
    return index >= 0;
  }

  public void getIndexFieldInfo(int index, FieldInfo fi)
  {
    fi.copy(m_fields.get(index));
  }

  public void getFieldInfoByIndex(int index, FieldInfo fi)
  {
    getIndexFieldInfo(index, fi);
  }

  /** Sets a field's type (and size); the Workspace records the database's column types. */
  public void setFieldType(int index, int type, int maxLen)
  {
    m_fields.get(index).m_type = type;
    m_fields.get(index).m_maxLen = maxLen;
  }

  public void renameField(String from, String to)
  {
    int index = getFieldInfoIndex(from);
    if (index >= 0)
    {
      m_fields.get(index).m_name = to;
    }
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

  /** The named value parsed as a date (the set's date format, else the system's); null when empty. */
  public Date getDateValueByName(String name)
  {
    String value = getStringValueByName(name);
    if (value == null || value.isEmpty())
    {
      return null;
    }
    try
    {
      return getDateFormat().parseDate(value);
    }
    catch (ParseStringException e)
    {
      throw new IllegalArgumentException(LocaleResources.localizeMessage(e.getMessage(), null), e);
    }
  }

  public IdcDateFormat getDateFormat()
  {
    return (m_dateFormat == null) ? LocaleResources.m_odbcFormat : m_dateFormat;
  }

  public void setDateFormat(IdcDateFormat format)
  {
    m_dateFormat = format;
  }

  public void closeInternals()
  {
  }

  public void setCurrentValue(int index, String value) throws DataException
  {
    if (!isRowPresent() || index < 0 || index >= m_fields.size())
    {
      throw new DataException(LocaleUtils.encodeMessage("csResultSetNoValueToSet", null, index));
    }
    m_rows.get(m_currentRow).set(index, (value == null) ? "" : value);
  }

  public List<String> getCurrentRowAsList()
  {
    return new ArrayList<>(m_rows.get(m_currentRow));
  }

  public Vector<String> getCurrentRowValues()
  {
    return new Vector<>(m_rows.get(m_currentRow));
  }

  public Map<String, String> getCurrentRowMap()
  {
    Map<String, String> map = new HashMap<>();
    for (FieldInfo fi : m_fields)
    {
      map.put(fi.m_name, getStringValue(fi.m_index));
    }
    return map;
  }

  public Properties getCurrentRowProps()
  {
    Properties props = new Properties();
    props.putAll(getCurrentRowMap());
    return props;
  }

  /** The values of a row, in field order. */
  public Vector<String> getRowValues(int row)
  {
    return new Vector<>(m_rows.get(row));
  }

  public Vector<String> createEmptyRow()
  {
    Vector<String> row = new Vector<>();
    for (int i = 0; i < m_fields.size(); i++)
    {
      row.add("");
    }
    return row;
  }

  /** A row of the parameters' values in field order; a missing value is empty. */
  public List<String> createRowAsList(Parameters params)
  {
    List<String> row = new ArrayList<>();
    for (FieldInfo fi : m_fields)
    {
      String value;
      try
      {
        value = params.get(fi.m_name);
      }
      catch (DataException e)
      {
        value = null;
      }
      row.add((value == null) ? "" : value);
    }
    return row;
  }

  public void addRow(Vector<?> values)
  {
    addRowWithList(values);
  }

  /** Adds a row; values are taken in field order, as strings, null as empty. */
  public void addRowWithList(List<?> values)
  {
    List<String> row = new ArrayList<>();
    for (int i = 0; i < m_fields.size(); i++)
    {
      Object value = (i < values.size()) ? values.get(i) : null;
      row.add((value == null) ? "" : value.toString());
    }
    m_rows.add(row);
  }

  /**
   * The first row from startRow whose column col holds value (any case with flag 2), or null;
   * the cursor is left on it.
   */
  public List<String> findRow(int col, String value, int startRow, int flags)
  {
    for (int i = Math.max(startRow, 0); col >= 0 && i < m_rows.size(); i++)
    {
      String cell = m_rows.get(i).get(col);
      if ((flags & 2) != 0 ? cell.equalsIgnoreCase(value) : cell.equals(value))
      {
        m_currentRow = i;
        return m_rows.get(i);
      }
    }
    return null;
  }

  public Vector<String> findRow(int col, String value)
  {
    List<String> row = findRow(col, value, 0, 0);
    return (row == null) ? null : new Vector<>(row);
  }

  /** This set becomes a copy of rs's fields and rows (all of them), on its first row. */
  public void copy(ResultSet rs)
  {
    copy(rs, -1);
  }

  /** As copy, up to maxRows rows (-1: all); isCopyAborted tells whether rows were left out. */
  public void copy(ResultSet rs, int maxRows)
  {
    copyFieldInfo(rs);
    m_rows.clear();
    m_isCopyAborted = false;
    if (rs instanceof DataResultSet)
    {
      for (List<String> row : ((DataResultSet)rs).m_rows)
      {
        if (maxRows >= 0 && m_rows.size() >= maxRows)
        {
          m_isCopyAborted = true;
          break;
        }
        m_rows.add(new ArrayList<>(row));
      }
    }
    else if (rs != null)
    {
      for (boolean more = rs.first(); more; more = rs.next())
      {
        if (maxRows >= 0 && m_rows.size() >= maxRows)
        {
          m_isCopyAborted = true;
          break;
        }
        addRowWithList(rowOf(rs));
      }
    }
    m_currentRow = 0;
  }

  public boolean isCopyAborted()
  {
    return m_isCopyAborted;
  }

  /** This set gets rs's fields and no rows. */
  public void copyFieldInfo(ResultSet rs)
  {
    m_fields.clear();
    m_rows.clear();
    for (int i = 0; rs != null && i < rs.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      rs.getIndexFieldInfo(i, fi);
      fi.m_index = i;
      m_fields.add(fi);
    }
    m_dateFormat = (rs == null) ? null : rs.getDateFormat();
  }

  /**
   * Copies rs's fields and its rows from its current row on, as the filter decides (the value of
   * field key, when given, is handed to it); rs is left after the last row looked at.
   */
  public void copyFilteredEx(ResultSet rs, String key, ResultSetFilter filter, boolean flag)
  {
    copyFieldInfo(rs);
    int keyIndex = (key == null) ? -1 : getFieldInfoIndex(key);
    for (; rs.isRowPresent(); rs.next())
    {
      List<String> row = rowOf(rs);
      int check = (filter == null) ? 1 : filter.checkRow((keyIndex < 0) ? null : row.get(keyIndex),
        m_rows.size(), row);
      if (check < 0)
      {
        break;
      }
      if (check > 0)
      {
        m_rows.add(row);
      }
    }
    m_currentRow = 0;
  }

  public ResultSetFilter createMaxNumResultSetFilter(int maxRows)
  {
    SimpleResultSetFilter filter = new SimpleResultSetFilter();
    filter.m_isFilterMaxRows = true;
    filter.m_maxRows = maxRows;
    return filter;
  }

  protected static List<String> rowOf(ResultSet rs)
  {
    List<String> row = new ArrayList<>();
    for (int i = 0; i < rs.getNumFields(); i++)
    {
      String value = rs.getStringValue(i);
      row.add((value == null) ? "" : value);
    }
    return row;
  }

  /** Adds the fields of drs that this set lacks (empty in existing rows). */
  public void mergeFields(DataResultSet drs)
  {
    for (FieldInfo fi : drs.m_fields)
    {
      if (getFieldInfoIndex(fi.m_name) < 0)
      {
        addField(fi.m_name, fi.m_type);
      }
    }
  }

  public void mergeFieldsWithFlags(List<FieldInfo> fields, int flags)
  {
    for (FieldInfo fi : fields)
    {
      if (getFieldInfoIndex(fi.m_name) < 0)
      {
        fi.m_index = addField(fi.m_name, fi.m_type).m_index;
      }
      else
      {
        fi.m_index = getFieldInfoIndex(fi.m_name);
      }
    }
  }

  public void merge(String key, DataResultSet drs, boolean isReplaceOnly) throws DataException
  {
    mergeRows(key, drs, true, !isReplaceOnly);
  }

  public void mergeWithFlags(String key, DataResultSet drs, int flags, int maxRows)
    throws DataException
  {
    if ((flags & 16) != 0)
    {
      mergeFields(drs);
    }
    mergeRows(key, drs, (flags & 128) == 0, true);
  }

  protected void mergeRows(String key, DataResultSet drs, boolean isReplace, boolean isAdd)
    throws DataException
  {
    int keyIndex = getFieldInfoIndex(key);
    int otherKeyIndex = drs.getFieldInfoIndex(key);
    if (keyIndex < 0 || otherKeyIndex < 0)
    {
      throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, key));
    }
    for (List<String> other : drs.m_rows)
    {
      List<String> row = findRow(keyIndex, other.get(otherKeyIndex), 0, 0);
      if (row == null && isAdd)
      {
        row = createEmptyRow();
        m_rows.add(row);
      }
      else if (row == null || !isReplace)
      {
        continue;
      }
      for (FieldInfo fi : drs.m_fields)
      {
        int index = getFieldInfoIndex(fi.m_name);
        if (index >= 0)
        {
          row.set(index, other.get(fi.m_index));
        }
      }
    }
    m_currentRow = 0;
  }

  public InputStream getDataStream(String name) throws DataException
  {
    return new ByteArrayInputStream(getValueMustExist(name).getBytes(StandardCharsets.UTF_8));
  }

  public Reader getCharacterReader(String name) throws DataException
  {
    return new StringReader(getValueMustExist(name));
  }

  protected String getValueMustExist(String name) throws DataException
  {
    String value = getStringValueByName(name);
    if (value == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, name));
    }
    return value;
  }
}
