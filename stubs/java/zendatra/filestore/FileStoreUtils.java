/*
 * Stand-in for the host's file store helpers: a service's m_fileUtils (whether a stored file
 * exists, delete it) and forcing a download onto a local file.
 */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.LegacyDirectoryLocator;

public class FileStoreUtils
{
  protected final FileStoreProvider m_fileStore;

  public FileStoreUtils(FileStoreProvider fileStore)
  {
    m_fileStore = fileStore;
  }

  public boolean fileExists(IdcFileDescriptor descriptor, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return StringUtils.convertToBool((String)m_fileStore.getStorageData(descriptor, null, cxt).get("fileExists"), false);
  }

  public void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    m_fileStore.deleteFile(descriptor, args, cxt);
  }

  /**
   * Makes the download a local file: a download that is an open stream is written to a file in
   * the vault's temporary folder, which becomes its m_filePath.
   */
  public static void forceDownloadStreamToFilePath(DataStreamWrapper wrapper, FileStoreProvider fileStore,
    ExecutionContext cxt) throws IOException
  {
    if (!wrapper.m_inStreamActive && wrapper.m_filePath != null && new File(wrapper.m_filePath).isFile())
    {
      return;
    }
    File file = File.createTempFile("download", ".tmp", new File(LegacyDirectoryLocator.getVaultTempDirectory()));
    try (InputStream in = wrapper.m_inStream)
    {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    wrapper.m_inStreamActive = false;
    wrapper.m_filePath = file.getPath();
  }
}
