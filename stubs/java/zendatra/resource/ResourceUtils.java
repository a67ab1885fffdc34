/*
 * Stand-in for the host's resource-file helpers: data binders kept as HDA files.
 */
package zendatra.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class ResourceUtils
{
  /**
   * isWrite: writes the binder to dir/file (making dir). Else reads dir/file into the binder and
   * tells whether it was there; a missing file fails when isMustExist.
   */
  public static boolean serializeDataBinder(String dir, String file, DataBinder binder,
    boolean isWrite, boolean isMustExist) throws ServiceException
  {
    File path = new File(dir, file);
    try
    {
      if (isWrite)
      {
        path.getParentFile().mkdirs();
        File temp = new File(dir, file + ".tmp");
        try (Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8))
        {
          binder.send(out);
        }
        Files.move(temp.toPath(), path.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return true;
      }
      if (!path.isFile())
      {
        if (isMustExist)
        {
          throw new ServiceException(-16, "The file " + path + " does not exist.");
        }
        return false;
      }
      try (BufferedReader in = Files.newBufferedReader(path.toPath(), StandardCharsets.UTF_8))
      {
        binder.receive(in);
      }
      return true;
    }
    catch (IOException | DataException e)
    {
      throw new ServiceException(e, -18, (isWrite ? "csResourceUtilsFileWriteError" : "csResourceUtilsFileReadError"), path);
    }
  }

  /** The binder in dir/file, or null when there is no such file. */
  public static DataBinder readDataBinder(String dir, String file) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    return serializeDataBinder(dir, file, binder, false, false) ? binder : null;
  }

  public static DataBinder readDataBinderFromPath(String path) throws ServiceException
  {
    File file = new File(path);
    return readDataBinder(file.getParent(), file.getName());
  }
}
