/*
 * Stand-in for the host's component locations.
 */
package zendatra.server.utils;

import zendatra.server.ComponentLoader;

public class ComponentLocationUtils
{
  /** The component's folder, with a trailing '/', or null when it is not on a file system. */
  public static String computeAbsoluteComponentDirectory(String name)
  {
    String dir = ComponentLoader.getComponentDir(name);
    return (dir == null) ? null : dir + "/";
  }
}
