/*
 * Stand-in for the host's file store start. The DefaultFileStore provider file
 * (<data>/providers/defaultfilestore/provider.hda) is written in its first form when missing: the
 * FileSystem rule "default" keeping files at $VaultDir$/$dID$ and
 * $WeblayoutDir$/$dDocName$~$dRevisionID$, no implementors. Then createSystemProviders fires, the
 * file is read, postReadFileStoreProviderFile fires with it as ProviderData, and the store starts
 * and is registered as the provider DefaultFileStore. Every FileStoreCacheCleanupInterval seconds
 * (default 3600) the filters of fileStoreCacheCleanup run without a context, to clean file caches.
 */
package zendatra.filestore;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DirectoryLocator;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class FileStoreProviderLoader
{
  /** The started file store. */
  public static FileStoreProvider initFileStore(ExecutionContext cxt) throws ServiceException
  {
    Provider provider = Providers.getProvider("DefaultFileStore");
    if (provider == null)
    {
      throw new ServiceException("The file store DefaultFileStore has not been started.");
    }
    return (FileStoreProvider)provider.getProvider();
  }

  public static FileStoreProvider startFileStore(Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    ProviderFileUtils.init(DirectoryLocator.getProviderDirectory());
    if (ProviderFileUtils.readProviderFile("DefaultFileStore", false) == null)
    {
      DataBinder data = new DataBinder();
      data.putLocal("ProviderName", "DefaultFileStore");
      data.putLocal("ProviderType", "FileStore");
      data.putLocal("ProviderClass", BaseFileStore.class.getName());
      data.addResultSet("StorageRules", table(new String[] { "StorageRule", "StorageType" }, "default", "FileSystem"));
      data.addResultSet("PathConstruction", table(new String[] { "StorageRule", "VaultPath", "WebPath" },
        "default", "$VaultDir$/$dID$", "$WeblayoutDir$/$dDocName$~$dRevisionID$"));
      data.addResultSet("FSImplementors", table(new String[] { "name", "class" }));
      ProviderFileUtils.writeProviderFile("DefaultFileStore", data, true);
    }
    PluginFilters.filter("createSystemProviders", ws, new DataBinder(), cxt);

    DataBinder data = ProviderFileUtils.readProviderFile("DefaultFileStore", true);
    cxt.setCachedObject("ProviderData", data);
    PluginFilters.filter("postReadFileStoreProviderFile", ws, data, cxt);

    BaseFileStore store = new BaseFileStore();
    Provider provider = new Provider("DefaultFileStore", store);
    store.init(data, provider);
    Providers.addProvider(provider);
    long interval = SharedObjects.getEnvironmentInt("FileStoreCacheCleanupInterval", 3600) * 1000L;
    new Timer("FileStoreCacheCleanup", true).schedule(new TimerTask()
    {
      public void run()
      {
        try
        {
          PluginFilters.filter("fileStoreCacheCleanup", ws, new DataBinder(), null);
        }
        catch (DataException | ServiceException | RuntimeException e)
        {
          Report.error("filestore", "The file cache clean-up failed.", e);
        }
        finally
        {
          ws.releaseConnection();
        }
      }
    }, interval, interval);
    return store;
  }

  protected static DataResultSet table(String[] columns, String... row)
  {
    DataResultSet rs = new DataResultSet(columns);
    if (row.length > 0)
    {
      rs.addRow(new Vector<>(Arrays.asList(row)));
    }
    return rs;
  }
}
