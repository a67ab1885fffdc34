/*
 * Stand-in for the host's storage implementor: the class a storage rule's StorageType names (the
 * FSImplementors row of that name) and that the file store hands each of that rule's files to.
 */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.provider.Provider;

public interface CommonStoreImplementor
{
  /** Before init, once, when the store starts. */
  void preInit(FileStoreProvider fs, Provider provider) throws DataException, ServiceException;

  void init(FileStoreProvider fs, Provider provider) throws DataException, ServiceException;

  /** Adds what the implementor needs to a descriptor the store made. */
  void addDescriptorInfo(IdcFileDescriptor descriptor, Parameters metaData, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** Makes the file available at its local path (path) for the caller. */
  void addFilesystemPathInfo(String path, IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  /** Sets the cache values fileExists ("1"/"0"), fileSize and lastModified of the descriptor. */
  void updateCacheData(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException;

  OutputStream getOutputStream(IdcFileDescriptor descriptor, Map args)
    throws DataException, ServiceException, IOException;

  void storeFromLocalFile(IdcFileDescriptor descriptor, File source, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  void moveFileInStore(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  void duplicateToFileSystem(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
    ExecutionContext cxt, boolean isForce) throws DataException, ServiceException, IOException;

  void duplicateFileToStore(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
    ExecutionContext cxt, boolean isForce) throws DataException, ServiceException, IOException;

  void duplicateFileInStore(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
    ExecutionContext cxt, boolean isForce) throws DataException, ServiceException, IOException;

  void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  /** An event of the store (data EventType) about the file. */
  void notifyOfEvent(IdcFileDescriptor descriptor, Map data, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  /** Problems found with the stored file, or null. */
  List validationCheck(IdcFileDescriptor descriptor, Map args) throws DataException;
}
