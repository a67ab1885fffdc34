/*
 * Stand-in for the host's metadata field helpers.
 */
package zendatra.shared;

public class MetaFieldUtils
{
  /** The schema view a field's choices come from; the stand-in has no schema views. */
  public static String determineViewName(String field)
  {
    return "";
  }
}
