/*
 * Stand-in for the host's field description: name, type code, column index and size.
 * Type codes: 1 boolean, 2 char, 3 int, 4 float, 5 date, 6 string, 7 binary, 8 memo, 9 blob,
 * 10 clob, 11 decimal.
 */
package zendatra.data;

public class FieldInfo
{
  public static final String[] TYPE_NAMES = { "", "boolean", "char", "int", "float", "date",
    "varchar", "binary", "memo", "blob", "clob", "decimal" };

  public String m_name;
  public int m_type = 6;
  public int m_index = -1;
  public int m_maxLen;
  public int m_scale;
  public boolean m_isFixedLen;

  public FieldInfo()
  {
  }

  public String getTypeName()
  {
    return (m_type > 0 && m_type < TYPE_NAMES.length) ? TYPE_NAMES[m_type] : "varchar";
  }

  public void copy(FieldInfo fi)
  {
    m_name = fi.m_name;
    m_type = fi.m_type;
    m_index = fi.m_index;
    m_maxLen = fi.m_maxLen;
    m_scale = fi.m_scale;
    m_isFixedLen = fi.m_isFixedLen;
  }
}
