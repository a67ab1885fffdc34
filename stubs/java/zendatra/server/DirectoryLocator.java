/*
 * Stand-in for the host's directory locator: the application data, provider and system
 * directories live in the data folder (DataDir); each path ends with '/'.
 */
package zendatra.server;

import zendatra.common.FileUtils;
import zendatra.shared.SharedObjects;

public class DirectoryLocator
{
  /** <data>/ : where components keep their own data. */
  public static String getAppDataDirectory()
  {
    return FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir"));
  }

  /** <data>/providers/ : one folder per provider with its provider.hda. */
  public static String getProviderDirectory()
  {
    return getAppDataDirectory() + "providers/";
  }

  /** <data>/<name>/, e.g. log. */
  public static String getSystemBaseDirectory(String name)
  {
    return getAppDataDirectory() + name + "/";
  }

  /** The address of the service front: http://127.0.0.1:<port>/idc, or /idc when not absolute. */
  public static String getCgiWebUrl(boolean isAbsolute)
  {
    return (isAbsolute ? "http://" + SharedObjects.getEnvironmentValue("HttpServerAddress") : "") + "/idc";
  }
}
