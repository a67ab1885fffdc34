/*
 * Stand-in for the host's implementor of a storage kept outside the file system: its content is
 * written and read as streams.
 */
package zendatra.filestore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface ExternalStorageImplementor
{
  void storeFromInputStream(IdcFileDescriptor descriptor, InputStream in, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException;

  InputStream getInputStream(IdcFileDescriptor descriptor, Map args)
    throws DataException, ServiceException, IOException;
}
