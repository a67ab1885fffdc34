/*
 * Stand-in for the host's time-zone parser: a time zone by its Java ID.
 */
package zendatra.common;

import java.util.Arrays;
import java.util.TimeZone;

public class TimeZoneFormat
{
  /** The zone with the ID (any case), or null when there is none. */
  public TimeZone parseTimeZone(Object cxt, String id, int flags)
  {
    return Arrays.stream(TimeZone.getAvailableIDs()).filter(zone -> zone.equalsIgnoreCase(id))
      .findFirst().map(TimeZone::getTimeZone).orElse(null);
  }
}
