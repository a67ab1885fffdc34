/*
 * Stand-in for the host's upload helpers: a temporary file for an uploaded file field.
 */
package zendatra.soap;

import java.io.File;

import zendatra.common.FileUtils;
import zendatra.data.DataBinder;

public class SoapUtils
{
  /**
   * A new temporary path for the field's file (named after the client file name's extension),
   * recorded as "<field>:path" and among the binder's temporary files.
   */
  public static String getTempFile(DataBinder binder, String field, String clientFileName)
  {
    String extension = (clientFileName == null) ? "" : FileUtils.getExtension(clientFileName, true);
    String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + extension;
    binder.putLocal(field + ":path", path);
    binder.addTempFile(new File(path).getPath());
    return path;
  }
}
