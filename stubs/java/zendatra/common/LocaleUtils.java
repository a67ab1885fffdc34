/*
 * Stand-in for the host's message encoding. An encoded message is one or more segments, each
 * "!key,arg,arg..." ('\' escapes '\', ',' and '!' inside keys and arguments); a segment with the
 * key "$" carries plain text. A message that follows on a prior one has the prior's segments
 * after its own. LocaleResources.localizeMessage turns it back into text.
 */
package zendatra.common;

import java.util.Collection;
import java.util.Date;

public class LocaleUtils
{
  public static IdcDateFormat m_odbcDateFormat = IdcDateFormat.create("yyyy-MM-dd HH:mm:ss.SSS");

  /** The message key (a leading '!' is dropped) with its arguments, then prevMsg. */
  public static String encodeMessage(String key, String prevMsg, Object... args)
  {
    StringBuilder msg = new StringBuilder("!");
    msg.append(escape((key != null && key.startsWith("!")) ? key.substring(1) : String.valueOf(key)));
    for (Object arg : (args == null) ? new Object[0] : args)
    {
      msg.append(',').append(escape(argToString(arg)));
    }
    return appendMessage(msg.toString(), prevMsg);
  }

  /** msg followed by prevMsg; plain text (not starting with '!') becomes a "$" segment. */
  public static String appendMessage(String msg, String prevMsg)
  {
    if (prevMsg == null || prevMsg.isEmpty())
    {
      return msg;
    }
    if (msg == null || msg.isEmpty())
    {
      return prevMsg;
    }
    return toEncoded(msg) + toEncoded(prevMsg);
  }

  protected static String toEncoded(String msg)
  {
    return msg.startsWith("!") ? msg : "!$," + escape(msg);
  }

  protected static String argToString(Object arg)
  {
    if (arg == null)
    {
      return "";
    }
    if (arg instanceof Date)
    {
      return LocaleResources.m_systemDateFormat.format((Date)arg);
    }
    if (arg instanceof Object[])
    {
      return String.join(", ", java.util.Arrays.stream((Object[])arg).map(LocaleUtils::argToString)
        .toArray(String[]::new));
    }
    if (arg instanceof Collection)
    {
      return argToString(((Collection<?>)arg).toArray());
    }
    return arg.toString();
  }

  protected static String escape(String str)
  {
    StringBuilder out = new StringBuilder();
    for (char ch : str.toCharArray())
    {
      if (ch == '\\' || ch == ',' || ch == '!')
      {
        out.append('\\');
      }
      out.append(ch);
    }
    return out.toString();
  }

  /** ODBC timestamp literal: {ts 'yyyy-MM-dd HH:mm:ss.SSS'}. */
  public static String formatODBC(Date date)
  {
    return "{ts '" + m_odbcDateFormat.format(date) + "'}";
  }
}
