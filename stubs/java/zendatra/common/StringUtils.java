/*
 * Stand-in for the host's string helpers: the members the components call.
 */
package zendatra.common;

import java.io.UnsupportedEncodingException;

public class StringUtils
{
  /**
   * "1", "true", "yes" and "on" (any case, first letter is enough) are true; "0", "false", "no"
   * and "off" are false; null, empty or anything else gives the default.
   */
  public static boolean convertToBool(String str, boolean dflt)
  {
    if (str == null || str.length() == 0)
    {
      return dflt;
    }
    char ch = Character.toLowerCase(str.charAt(0));
    if (ch == '1' || ch == 't' || ch == 'y' || str.equalsIgnoreCase("on"))
    {
      return true;
    }
    if (ch == '0' || ch == 'f' || ch == 'n' || str.equalsIgnoreCase("off"))
    {
      return false;
    }
    return dflt;
  }

  /**
   * The host's encoding names are Java's; "UTF8" is one of them.
   */
  public static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException
  {
    return str.getBytes(encoding);
  }

  /**
   * Appends the value escaped for a JSON string literal (quote, backslash and control
   * characters). The flags select the escaping in the host; the stand-in has only this one.
   */
  public static void appendEscapedString(IdcStringBuilder buff, String value, long flags)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      switch (ch)
      {
      case '"':
        buff.append("\\\"");
        break;
      case '\\':
        buff.append("\\\\");
        break;
      case '\n':
        buff.append("\\n");
        break;
      case '\r':
        buff.append("\\r");
        break;
      case '\t':
        buff.append("\\t");
        break;
      default:
        if (ch < 0x20)
        {
          buff.append(String.format("\\u%04x", (int)ch));
        }
        else
        {
          buff.append(ch);
        }
      }
    }
  }
}
