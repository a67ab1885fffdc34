/*
 * Stand-in for the host's server file helpers: where an uploaded file of a request waits.
 */
package zendatra.server.utils;

import zendatra.data.DataBinder;

public class ServerFileUtils
{
  /** The temporary path of the upload in the field (the binder's "<field>:path"), or null. */
  public static String getTemporaryFilePath(DataBinder binder, String field)
  {
    return binder.getLocal(field + ":path");
  }
}
