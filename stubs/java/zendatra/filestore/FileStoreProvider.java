/*
 * Stand-in for the host's file store: every stored file of the server goes through it. A
 * descriptor names a file (from the item's values and RenditionId); the item's storage rule
 * (xStorageRule) decides where and how it is kept. See BaseFileStore.
 */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Parameters;

public interface FileStoreProvider
{
  IdcFileDescriptor createDescriptor(Parameters params, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** The file's local path, after the storage rule has made the file available there. */
  String getFilesystemPathWithArgs(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  InputStream getInputStream(IdcFileDescriptor descriptor, Map args)
    throws DataException, ServiceException, IOException;

  void storeFromInputStream(IdcFileDescriptor descriptor, InputStream in, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  void storeFromLocalFile(IdcFileDescriptor descriptor, File source, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  /** fileExists ("1"/"0"), fileSize and lastModified of the stored file. */
  Map getStorageData(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** Whether both name the same stored file (isContainer: the same place for files). */
  boolean compareDescriptors(IdcFileDescriptor first, IdcFileDescriptor second, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** A URL a client can fetch the file from (useAbsolute=1: with the server's address). */
  String getClientURL(IdcFileDescriptor descriptor, String baseUrl, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** FileHelper, or the implementor of that name. */
  Object getImplementor(String name);
}
