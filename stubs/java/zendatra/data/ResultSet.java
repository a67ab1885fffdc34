/*
 * Stand-in for the host's result set: named fields and rows of string values, read through a
 * row cursor.
 */
package zendatra.data;

public interface ResultSet
{
  boolean isEmpty();

  boolean isRowPresent();

  boolean first();

  boolean next();

  int getNumFields();

  String getFieldName(int index);

  String getStringValue(int index);

  /** The value in the current row, or null when the field is unknown or there is no row. */
  String getStringValueByName(String name);
}
