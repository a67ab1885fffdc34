/*
 * Stand-in for the host's script value conversions.
 */
package zendatra.common;

/**
 * Converts script values to boolean, string or long, parsing values of other types as text.
 */
public class ScriptUtils
{
  public static boolean convertObjectToBool(Object obj, boolean dflt)
  {
    if (obj instanceof Boolean)
    {
      return (Boolean)obj;
    }
    if (obj instanceof Number)
    {
      return ((Number)obj).longValue() != 0;
    }
    return StringUtils.convertToBool((obj == null) ? null : obj.toString(), dflt);
  }

  public static String getDisplayString(Object obj, ExecutionContext cxt)
  {
    return (obj == null) ? "" : obj.toString();
  }

  public static long getLongVal(Object obj, ExecutionContext cxt)
  {
    if (obj instanceof Number)
    {
      return ((Number)obj).longValue();
    }
    if (obj instanceof Boolean)
    {
      return ((Boolean)obj) ? 1 : 0;
    }
    return NumberUtils.parseLong((obj == null) ? null : obj.toString(), 0);
  }
}
