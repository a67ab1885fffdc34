/*
 * Stand-in for the host's environment facts: the stand-in runs on its own, not in an application
 * server.
 */
package zendatra.common;

public class EnvUtils
{
  public static boolean isHostedInAppServer()
  {
    return false;
  }

  /** "windows" or "unix". */
  public static String getOSFamily()
  {
    return System.getProperty("os.name").toLowerCase().startsWith("windows") ? "windows" : "unix";
  }
}
