/*
 * Stand-in for the host's date helpers.
 */
package zendatra.common;

import java.util.Date;

import zendatra.data.DataException;

public class DateUtils
{
  public static Date getDateXDaysAgo(int days)
  {
    return new Date(System.currentTimeMillis() - days * 86400000L);
  }

  /**
   * A time span in milliseconds: a number with an optional unit, ms, s, m (minutes), h or d
   * (days); a number alone is milliseconds.
   */
  public static long parseTime(String str) throws DataException
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*",
      java.util.regex.Pattern.CASE_INSENSITIVE).matcher((str == null) ? "" : str);
    if (!m.matches())
    {
      throw new DataException(LocaleUtils.encodeMessage("csTimeParseError", null, str));
    }
    long value = Long.parseLong(m.group(1));
    String unit = (m.group(2) == null) ? "ms" : m.group(2).toLowerCase();
    switch (unit)
    {
    case "s":
      return value * 1000L;
    case "m":
      return value * 60000L;
    case "h":
      return value * 3600000L;
    case "d":
      return value * 86400000L;
    default:
      return value;
    }
  }
}
