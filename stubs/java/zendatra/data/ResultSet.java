/*
 * Stand-in for the host's result set: named fields and rows of string values, read through a
 * row cursor.
 */
package zendatra.data;

import zendatra.common.IdcDateFormat;

public interface ResultSet
{
  boolean isEmpty();

  boolean isRowPresent();

  boolean first();

  boolean next();

  /** Moves the cursor on by up to count rows; the number of rows passed. */
  int skip(int count);

  int getNumFields();

  String getFieldName(int index);

  /** Fills fi with the named field's description; false when there is no such field. */
  boolean getFieldInfo(String name, FieldInfo fi);

  /** Fills fi with the description of the field at index. */
  void getIndexFieldInfo(int index, FieldInfo fi);

  String getStringValue(int index);

  /** The value in the current row, or null when the field is unknown or there is no row. */
  String getStringValueByName(String name);

  IdcDateFormat getDateFormat();

  void setDateFormat(IdcDateFormat format);

  void closeInternals();
}
