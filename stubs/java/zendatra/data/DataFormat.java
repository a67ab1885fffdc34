/*
 * Stand-in for the host's output format interface. A format gives a token table: each row starts
 * with a DEFINE_ key naming an element of the binder, followed by literal strings, T_ markers
 * where the element's name, value or nested content goes, and IF_/ELSE/ENDIF conditions.
 * DataFormatter interprets the table; appendLiteral writes names and values.
 */
package zendatra.data;

import zendatra.common.IdcStringBuilder;

public interface DataFormat
{
  int DEFINE_DATABINDER = 1;
  int DEFINE_DATABINDER_NAME = 2;
  int DEFINE_PROPERTIES = 3;
  int DEFINE_PROPERTY_PAIR = 4;
  int DEFINE_RESULT_SET = 5;
  int DEFINE_RESULT_SET_ROW = 6;
  int DEFINE_RESULT_SET_CELL = 7;

  int T_NAME = 20;
  int T_LOCAL_DATA = 21;
  int T_ENVIRONMENT = 22;
  int T_RESULT_SETS = 23;
  int T_PAIRS = 24;
  int T_VALUE = 25;
  int T_ROWS = 26;
  int T_CELLS = 27;

  /** True for every item of a list but the first. */
  int IF_NOT_FIRST = 40;
  /** True for a result set whose rows can no longer be read (not a DataResultSet). */
  int IF_DEAD = 41;
  int ELSE = 42;
  int ENDIF = 43;

  Object[][] getTokens();

  void appendLiteral(IdcStringBuilder buff, String value);
}
