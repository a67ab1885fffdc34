/*
 * Stand-in for the host's records-management helpers. The stand-in host has no records
 * management, so it is never installed.
 */
package zendatra.folders.lightrm;

public class LightRMUtils
{
  public static boolean isRMInstalled()
  {
    return false;
  }
}
