/*
 * Stand-in for the host's older directory locator: application data, the vault's temporary
 * folder (<VaultDir>/~temp/) and the text-export program's folder (OitDir).
 */
package zendatra.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zendatra.common.FileUtils;
import zendatra.shared.SharedObjects;

public class LegacyDirectoryLocator
{
  public static String getAppDataDirectory()
  {
    return DirectoryLocator.getAppDataDirectory();
  }

  public static String getVaultTempDirectory()
  {
    String dir = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("VaultDir")) + "~temp/";
    new File(dir).mkdirs();
    return dir;
  }

  /**
   * Looks for the program <OitDir>/<relativePath> (OitDir by default <data>/oit); args gets path
   * when it is there, attemptedPaths (the paths looked at) and environment_settings (none here).
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static Map getOitMap(Map args, String relativePath, String type)
  {
    String dir = SharedObjects.getEnvironmentValue("OitDir");
    File program = new File((dir == null) ? DirectoryLocator.getAppDataDirectory() + "oit" : dir, relativePath);
    List<String> attempted = (List<String>)args.get("attemptedPaths");
    attempted = (attempted == null) ? new ArrayList<>() : attempted;
    attempted.add(program.getPath());
    args.put("attemptedPaths", attempted);
    args.put("environment_settings", "");
    args.remove("path");
    if (program.isFile() && (!type.equals("type_executable") || program.canExecute()))
    {
      args.put("path", program.getPath());
    }
    return args;
  }
}
