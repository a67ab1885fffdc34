/*
 * Stand-in for the host's result set helpers.
 */
package zendatra.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;

public class ResultSetUtils
{
  /** The field's column; DataException when the set has no such field. */
  public static int getIndexMustExist(ResultSet rs, String name) throws DataException
  {
    FieldInfo fi = new FieldInfo();
    if (!rs.getFieldInfo(name, fi))
    {
      throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, name));
    }
    return fi.m_index;
  }

  /** The value in the current row, or null. */
  public static String getValue(ResultSet rs, String name)
  {
    return rs.getStringValueByName(name);
  }

  /** The value parsed with the set's date format, or null when empty or not a date. */
  public static Date getDateValue(ResultSet rs, String name)
  {
    String value = rs.getStringValueByName(name);
    try
    {
      return (value == null || value.isEmpty()) ? null : rs.getDateFormat().parseDate(value);
    }
    catch (ParseStringException e)
    {
      return null;
    }
  }

  /** The valueField of the first row whose keyField is key, or null. */
  public static String findValue(ResultSet rs, String keyField, String key, String valueField)
    throws DataException
  {
    int keyIndex = getIndexMustExist(rs, keyField);
    int valueIndex = getIndexMustExist(rs, valueField);
    if (rs instanceof DataResultSet)
    {
      // A shared table is read by several threads at once: its rows are searched without stepping.
      List<String> row = ((DataResultSet)rs).findRow(keyIndex, key, 0, 0);
      return (row == null) ? null : row.get(valueIndex);
    }
    for (boolean more = rs.first(); more; more = rs.next())
    {
      if (rs.getStringValue(keyIndex).equals(key))
      {
        return rs.getStringValue(valueIndex);
      }
    }
    return null;
  }

  /** The named fields' descriptions; a missing one is DataException when mustExist, else null. */
  public static FieldInfo[] createInfoList(ResultSet rs, String[] names, boolean mustExist)
    throws DataException
  {
    FieldInfo[] infos = new FieldInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      infos[i] = new FieldInfo();
      if (!rs.getFieldInfo(names[i], infos[i]))
      {
        if (mustExist)
        {
          throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, names[i]));
        }
        infos[i] = null;
      }
    }
    return infos;
  }

  public static Properties getCurrentRowProps(ResultSet rs)
  {
    Properties props = new Properties();
    for (int i = 0; rs.isRowPresent() && i < rs.getNumFields(); i++)
    {
      props.put(rs.getFieldName(i), rs.getStringValue(i));
    }
    return props;
  }

  public static String[] getFieldListAsStringArray(ResultSet rs)
  {
    String[] names = new String[rs.getNumFields()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = rs.getFieldName(i);
    }
    return names;
  }

  /** Sorts the rows by the fields' values (text order, first field first). */
  public static void sortResultSet(DataResultSet drs, String[] fields) throws DataException
  {
    int[] indexes = new int[fields.length];
    for (int i = 0; i < fields.length; i++)
    {
      indexes[i] = getIndexMustExist(drs, fields[i]);
    }
    Comparator<List<String>> cmp = (a, b) -> 0;
    for (int index : indexes)
    {
      cmp = cmp.thenComparing(row -> row.get(index));
    }
    drs.m_rows.sort(cmp);
    drs.first();
  }

  /** A set of one row: a field for each property (sorted by name) with its value. */
  public static DataResultSet createResultSetFromProperties(Properties props)
  {
    List<String> names = new ArrayList<>(new TreeSet<>(props.stringPropertyNames()));
    DataResultSet drs = new DataResultSet(names);
    List<String> row = new ArrayList<>();
    for (String name : names)
    {
      row.add(props.getProperty(name));
    }
    drs.addRowWithList(row);
    return drs;
  }

  /**
   * Adds the field newField (when missing) and sets it in each row to the map's value for the
   * row's keyField value (dflt when the map has none).
   */
  public static void addColumnWithMappedValues(DataResultSet drs, String dflt, String keyField,
    String newField, Map<?, ?> map) throws DataException
  {
    int keyIndex = getIndexMustExist(drs, keyField);
    if (drs.getFieldInfoIndex(newField) < 0)
    {
      drs.addField(newField, 6);
    }
    int newIndex = drs.getFieldInfoIndex(newField);
    for (boolean more = drs.first(); more; more = drs.next())
    {
      Object value = map.get(drs.getStringValue(keyIndex));
      drs.setCurrentValue(newIndex, (value == null) ? dflt : value.toString());
    }
    drs.first();
  }
}
