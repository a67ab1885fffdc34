/*
 * Supplies an indented JSON-style output format for a data binder: the token table tells a
 * formatter how to write the binder's name, local data, environment and result sets, and
 * appendLiteral writes each value. Entries are separated by commas placed before every item except
 * the first.
 */
package zendatra.json;

import zendatra.common.IdcStringBuilder;
import zendatra.common.StringUtils;
import zendatra.data.DataFormat;

public class DataFormatPrettyJson implements DataFormat
{

  /**
   * Version info
   * @return version info string
   */
  static public Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 170328 $";
  }

  /**
   * Each row pairs a define key with the sequence emitted for that element, mixing literal text,
   * T_ markers for nested content and IF/ELSE/ENDIF conditions. A dead result set emits only a
   * newline. A live one emits its name, then its rows as a bracketed list of brace-wrapped cells.
   */
  static final Object[][] TOKENS =
  {
    { DEFINE_DATABINDER,
      "{\n",
      T_NAME, T_LOCAL_DATA, T_ENVIRONMENT,
      "\n\n\"ResultSets\": {\n", T_RESULT_SETS,
      "\n}\n}\n"
    },
    { DEFINE_DATABINDER_NAME,
      "// ", T_NAME,"\n"
    },
    { DEFINE_PROPERTIES,
      "\n", T_NAME, ": {\n", T_PAIRS, "\n},\n"
    },
    { DEFINE_PROPERTY_PAIR,
      IF_NOT_FIRST, ",\n", ENDIF,
      T_NAME, ": ", T_VALUE
    },
    { DEFINE_RESULT_SET,
      IF_DEAD, "\n",
      ELSE,
        IF_NOT_FIRST, ",\n", ENDIF,
        T_NAME, ": [\n", "\n",
        T_ROWS, "\n", "\n]",
      ENDIF
    },
    { DEFINE_RESULT_SET_ROW,
      IF_NOT_FIRST, ",\n", ENDIF,
      "{\n",
      T_CELLS, "\n}"
    },
    { DEFINE_RESULT_SET_CELL,
      IF_NOT_FIRST, ",\n", ENDIF,
      T_NAME, ": ",
      T_VALUE
    }
  };

  // Escape mode bits passed to StringUtils.appendEscapedString
  public static final long ESCAPE_FLAGS = 2106884L;

  public Object[][] getTokens()
  {
    return TOKENS;
  }

  /**
   * Null becomes the bare word null with no quotes, and any other string is written quoted with
   * escaping, so an empty string still appears as a quoted value.
   */
  public void appendLiteral(IdcStringBuilder buff, String value)
  {
    if(value == null)
    {
      buff.append("null");
      return;
    }

    buff.append('"');
    StringUtils.appendEscapedString(buff, value, ESCAPE_FLAGS);
    buff.append('"');
  }
}
