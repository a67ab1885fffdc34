/*
 * Stand-in for the host's typed binder lookups: the value (local data, then result set rows; or
 * local data only for the getLocal forms) converted, with the default when missing or bad.
 */
package zendatra.data;

import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;

public class DataBinderUtils
{
  public static boolean getBoolean(DataBinder binder, String key, boolean dflt)
  {
    return StringUtils.convertToBool(binder.getAllowMissing(key), dflt);
  }

  public static boolean getLocalBoolean(DataBinder binder, String key, boolean dflt)
  {
    return StringUtils.convertToBool(binder.getLocal(key), dflt);
  }

  public static int getInteger(DataBinder binder, String key, int dflt)
  {
    return NumberUtils.parseInteger(binder.getAllowMissing(key), dflt);
  }

  public static int getLocalInteger(DataBinder binder, String key, int dflt)
  {
    return NumberUtils.parseInteger(binder.getLocal(key), dflt);
  }

  public static long getLong(DataBinder binder, String key, long dflt)
  {
    return NumberUtils.parseLong(binder.getAllowMissing(key), dflt);
  }
}
