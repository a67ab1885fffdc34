/*
 * Stand-in for the host's built-in "json" output format: the binder as one JSON object, its
 * properties as objects of string values and its result sets as arrays of row objects.
 */
package zendatra.data;

import zendatra.common.IdcStringBuilder;
import zendatra.common.StringUtils;

public class DataFormatJson implements DataFormat
{
  protected static final Object[][] TOKENS =
  {
    { DEFINE_DATABINDER, "{", T_LOCAL_DATA, T_ENVIRONMENT, "\"ResultSets\":{", T_RESULT_SETS, "}}" },
    { DEFINE_PROPERTIES, T_NAME, ":{", T_PAIRS, "}," },
    { DEFINE_PROPERTY_PAIR, IF_NOT_FIRST, ",", ENDIF, T_NAME, ":", T_VALUE },
    { DEFINE_RESULT_SET, IF_DEAD, ELSE, IF_NOT_FIRST, ",", ENDIF, T_NAME, ":[", T_ROWS, "]", ENDIF },
    { DEFINE_RESULT_SET_ROW, IF_NOT_FIRST, ",", ENDIF, "{", T_CELLS, "}" },
    { DEFINE_RESULT_SET_CELL, IF_NOT_FIRST, ",", ENDIF, T_NAME, ":", T_VALUE }
  };

  public Object[][] getTokens()
  {
    return TOKENS;
  }

  public void appendLiteral(IdcStringBuilder buff, String value)
  {
    if (value == null)
    {
      buff.append("null");
      return;
    }
    buff.append('"');
    StringUtils.appendEscapedString(buff, value, 0);
    buff.append('"');
  }
}
