/*
 * Stand-in for the host's provider files: each provider's data is the HDA file
 * <provider directory>/<name, lower case>/provider.hda.
 */
package zendatra.server.proxy;

import java.io.File;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ProviderFileUtils
{
  protected static String s_providerDir;

  public static void init(String providerDir)
  {
    s_providerDir = providerDir;
  }

  /** The provider's data, or null when it has no file (an error when isMustExist). */
  public static DataBinder readProviderFile(String name, boolean isMustExist) throws ServiceException
  {
    DataBinder data = new DataBinder();
    return ResourceUtils.serializeDataBinder(getDirectory(name), "provider.hda", data, false, isMustExist) ? data : null;
  }

  /** Writes the provider's data; its folder must exist unless isCreate. */
  public static void writeProviderFile(String name, DataBinder data, boolean isCreate) throws ServiceException
  {
    if (!isCreate && !new File(getDirectory(name)).isDirectory())
    {
      throw new ServiceException(-16, "The provider " + name + " has no folder in " + s_providerDir);
    }
    ResourceUtils.serializeDataBinder(getDirectory(name), "provider.hda", data, true, false);
  }

  protected static String getDirectory(String name)
  {
    return s_providerDir + name.toLowerCase() + "/";
  }
}
