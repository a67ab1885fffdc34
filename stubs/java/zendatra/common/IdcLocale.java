/*
 * Stand-in for the host's locale: its name and time-zone parser.
 */
package zendatra.common;

public class IdcLocale
{
  public String m_name;
  public TimeZoneFormat m_tzFormat;
}
