/*
 * Stand-in for the host's file helper: writes and deletes the local file at a descriptor's path.
 */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;

public class BaseFileHelper
{
  protected final BaseFileStore m_fileStore;

  public BaseFileHelper(BaseFileStore fileStore)
  {
    m_fileStore = fileStore;
  }

  /** Writes the stream (and closes it) to the descriptor's path, through a file beside it. */
  public void writeFile(IdcFileDescriptor descriptor, InputStream in) throws IOException
  {
    File target = new File(descriptor.getProperty("path"));
    target.getParentFile().mkdirs();
    File temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
    try (InputStream source = in)
    {
      Files.copy(source, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally
    {
      temp.delete();
    }
    if (descriptor instanceof BasicIdcFileDescriptor)
    {
      ((BasicIdcFileDescriptor)descriptor).putCacheValue("fileExists", "1");
      ((BasicIdcFileDescriptor)descriptor).putCacheValue("fileSize", Long.toString(target.length()));
    }
  }

  /** Keeps a copy of a file stored elsewhere at the descriptor's path. */
  public void storeFromCacheCopy(IdcFileDescriptor descriptor, InputStream in, Map args, ExecutionContext cxt)
    throws IOException
  {
    writeFile(descriptor, in);
  }

  /** Deletes the local file; a missing file fails unless args has isAllowFailure=1. */
  public void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt) throws ServiceException
  {
    File file = new File(descriptor.getProperty("path"));
    if (!file.delete() && !m_fileStore.getConfigBoolean("isAllowFailure", args, false, false))
    {
      throw new ServiceException(-16, "Unable to delete the file " + file + ".");
    }
  }
}
