/*
 * Stand-in for the host's date format, over java.text.SimpleDateFormat. init takes a
 * SimpleDateFormat pattern or "iso8601" (yyyy-MM-dd'T'HH:mm:ss with the zone's offset, Z for
 * UTC). parseDate takes the format's own form, then the ODBC forms ("yyyy-MM-dd HH:mm:ss[.SSS]",
 * "{ts '...'}", "yyyy-MM-dd") and ISO 8601.
 */
package zendatra.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IdcDateFormat
{
  protected static final String[] FALLBACKS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

  protected String m_pattern;
  protected TimeZone m_timeZone = TimeZone.getDefault();

  public IdcDateFormat()
  {
  }

  public static IdcDateFormat create(String pattern)
  {
    IdcDateFormat format = new IdcDateFormat();
    try
    {
      format.init(pattern, pattern.equals("iso8601") ? TimeZone.getTimeZone("UTC") : null, null, null);
    }
    catch (ParseStringException e)
    {
      throw new IllegalArgumentException(e);
    }
    return format;
  }

  public void init(String pattern, TimeZone tz, TimeZoneFormat tzFormat, IdcNumberFormat numFormat)
    throws ParseStringException
  {
    String javaPattern = pattern.equals("iso8601") ? "yyyy-MM-dd'T'HH:mm:ssXXX" : pattern;
    try
    {
      new SimpleDateFormat(javaPattern);
    }
    catch (IllegalArgumentException e)
    {
      throw new ParseStringException(LocaleUtils.encodeMessage("csDateFormatInvalid", null, pattern));
    }
    m_pattern = javaPattern;
    if (tz != null)
    {
      m_timeZone = tz;
    }
  }

  protected SimpleDateFormat create(String pattern, TimeZone tz)
  {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setLenient(false);
    format.setTimeZone(tz);
    return format;
  }

  public String format(Date date)
  {
    return format(date, null, 0);
  }

  public String format(Date date, TimeZone tz, int flags)
  {
    return create(m_pattern, (tz == null) ? m_timeZone : tz).format(date);
  }

  public Date parseDate(String str) throws ParseStringException
  {
    String text = (str == null) ? "" : str.trim();
    if (text.startsWith("{ts '") && text.endsWith("'}"))
    {
      text = text.substring(5, text.length() - 2);
    }
    if (!text.isEmpty())
    {
      Date date = tryParse(m_pattern, text);
      for (int i = 0; date == null && i < FALLBACKS.length; i++)
      {
        date = tryParse(FALLBACKS[i], text);
      }
      if (date != null)
      {
        return date;
      }
    }
    throw new ParseStringException(LocaleUtils.encodeMessage("csDateParseError", null, str, m_pattern));
  }

  protected Date tryParse(String pattern, String text)
  {
    ParsePosition pos = new ParsePosition(0);
    Date date = create(pattern, m_timeZone).parse(text, pos);
    return (date != null && pos.getIndex() == text.length()) ? date : null;
  }

  public String toString()
  {
    return m_pattern + " (" + m_timeZone.getID() + ")";
  }
}
