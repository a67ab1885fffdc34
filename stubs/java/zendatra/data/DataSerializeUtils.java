/*
 * Stand-in for the host's serialization helpers.
 */
package zendatra.data;

public class DataSerializeUtils
{
  /** The host's encoding name (Java's) for its own files: UTF8. */
  public static String getSystemEncoding()
  {
    return "UTF8";
  }

  /** The value of the named cookie in a Cookie header, or null. */
  public static String parseCookie(String header, String name)
  {
    for (String pair : (header == null) ? new String[0] : header.split(";"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).trim().equals(name))
      {
        return pair.substring(eq + 1).trim();
      }
    }
    return null;
  }
}
