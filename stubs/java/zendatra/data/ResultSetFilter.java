/*
 * Stand-in for the host's row filter used by DataResultSet.copyFilteredEx: for each row, 1 keeps
 * it, 0 passes over it and -1 ends the copy.
 */
package zendatra.data;

import java.util.List;

public interface ResultSetFilter
{
  int checkRow(String value, int numRows, List<String> row);
}
