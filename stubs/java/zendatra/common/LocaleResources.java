/*
 * Stand-in for the host's localization. The host has string tables; the stand-in has only the
 * strings a client installs with initStrings. A key with no string localizes to its readable
 * form: "key" alone, or "key(arg, arg)" with its arguments (arguments that are encoded messages
 * are localized the same way); the segments of an encoded message are joined by spaces.
 * Dates: ODBC/bulkload/system form "yyyy-MM-dd HH:mm:ss", ISO 8601 in UTC.
 */
package zendatra.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.util.IdcMessage;

public class LocaleResources
{
  public static IdcDateFormat m_odbcFormat = IdcDateFormat.create("yyyy-MM-dd HH:mm:ss");
  public static IdcDateFormat m_bulkloadFormat = IdcDateFormat.create("yyyy-MM-dd HH:mm:ss");
  public static IdcDateFormat m_systemDateFormat = IdcDateFormat.create("yyyy-MM-dd HH:mm:ss");
  public static IdcDateFormat m_iso8601Format = IdcDateFormat.create("iso8601");
  public static TimeZoneFormat m_systemTimeZoneFormat = new TimeZoneFormat();

  protected static Map<String, String> s_strings = new ConcurrentHashMap<>();

  public static void init(Properties props) throws ServiceException
  {
    s_strings.clear();
  }

  /** Installs strings (key to text, {1}.. for the arguments). */
  public static void initStrings(Hashtable<?, ?> strings) throws ServiceException
  {
    for (Map.Entry<?, ?> entry : strings.entrySet())
    {
      s_strings.put(entry.getKey().toString(), entry.getValue().toString());
    }
  }

  public static String getString(String key, ExecutionContext cxt, Object... args)
  {
    if (key != null && key.startsWith("!"))
    {
      return localizeMessage(key, cxt);
    }
    List<String> values = new ArrayList<>();
    for (Object arg : (args == null) ? new Object[0] : args)
    {
      values.add(LocaleUtils.argToString(arg));
    }
    return localizeSegment(key, values, cxt);
  }

  /** The text of an encoded message; text that is not encoded comes back as it is. */
  public static String localizeMessage(String msg, ExecutionContext cxt)
  {
    if (msg == null || !msg.startsWith("!"))
    {
      return (msg == null) ? "" : msg;
    }
    StringBuilder out = new StringBuilder();
    for (List<String> segment : parse(msg))
    {
      String key = segment.remove(0);
      String text = key.equals("$") ? String.join(",", segment) : localizeSegment(key, segment, cxt);
      if (!text.isEmpty())
      {
        out.append((out.length() == 0) ? "" : " ").append(text);
      }
    }
    return out.toString();
  }

  /** The text of a message object and its prior messages; buff, when given, gets it too. */
  public static IdcStringBuilder localizeMessage(IdcStringBuilder buff, IdcMessage msg,
    ExecutionContext cxt)
  {
    IdcStringBuilder out = (buff == null) ? new IdcStringBuilder() : buff;
    String text = (msg.m_msgLocalized != null) ? msg.m_msgLocalized
      : localizeMessage(msg.m_msgEncoded, cxt);
    out.append(text);
    if (msg.m_prior != null)
    {
      out.append(text.isEmpty() ? "" : " ");
      localizeMessage(out, msg.m_prior, cxt);
    }
    return out;
  }

  protected static String localizeSegment(String key, List<String> args, ExecutionContext cxt)
  {
    List<String> texts = new ArrayList<>();
    for (String arg : args)
    {
      texts.add(localizeMessage(arg, cxt));
    }
    String str = s_strings.get(key);
    if (str != null)
    {
      for (int i = 0; i < texts.size(); i++)
      {
        str = str.replace("{" + (i + 1) + "}", texts.get(i));
      }
      return str;
    }
    while (!texts.isEmpty() && texts.get(texts.size() - 1).isEmpty())
    {
      texts.remove(texts.size() - 1);
    }
    return texts.isEmpty() ? key : key + "(" + String.join(", ", texts) + ")";
  }

  /** The segments of an encoded message, each its key followed by its arguments. */
  protected static List<List<String>> parse(String msg)
  {
    List<List<String>> segments = new ArrayList<>();
    List<String> segment = null;
    StringBuilder part = new StringBuilder();
    for (int i = 0; i < msg.length(); i++)
    {
      char ch = msg.charAt(i);
      if (ch == '\\' && i + 1 < msg.length())
      {
        part.append(msg.charAt(++i));
      }
      else if (ch == '!' || ch == ',')
      {
        if (segment != null)
        {
          segment.add(part.toString());
        }
        part.setLength(0);
        if (ch == '!')
        {
          segment = new ArrayList<>();
          segments.add(segment);
        }
      }
      else
      {
        part.append(ch);
      }
    }
    if (segment != null)
    {
      segment.add(part.toString());
    }
    return segments;
  }

  /** The date in the user's date format (cached "UserDateFormat"), else the system's. */
  public static String localizeDate(Date date, ExecutionContext cxt)
  {
    return (date == null) ? "" : getDateFormat(cxt).format(date);
  }

  public static Date parseDate(String str, ExecutionContext cxt) throws ServiceException
  {
    try
    {
      return getDateFormat(cxt).parseDate(str);
    }
    catch (ParseStringException e)
    {
      throw new ServiceException(e, "csDateParseError", str);
    }
  }

  protected static IdcDateFormat getDateFormat(ExecutionContext cxt)
  {
    Object format = (cxt == null) ? null : cxt.getCachedObject("UserDateFormat");
    return (format instanceof IdcDateFormat) ? (IdcDateFormat)format : m_systemDateFormat;
  }

  public static TimeZone getSystemTimeZone()
  {
    return TimeZone.getDefault();
  }

  /** "SystemLocale" and the system locale's name (SystemLocale setting, else English-US). */
  public static IdcLocale getLocale(String name)
  {
    String system = zendatra.shared.SharedObjects.getEnvironmentValue("SystemLocale");
    system = (system == null || system.isEmpty()) ? "English-US" : system;
    if (name == null || !(name.equals("SystemLocale") || name.equals(system)))
    {
      return null;
    }
    IdcLocale locale = new IdcLocale();
    locale.m_name = system;
    locale.m_tzFormat = m_systemTimeZoneFormat;
    return locale;
  }
}
