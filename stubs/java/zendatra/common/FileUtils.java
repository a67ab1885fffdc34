/*
 * Stand-in for the host's file helpers. Paths use forward slashes; directory paths from
 * directorySlashes end with '/'. Long-term locks are lock files <dir>/<name>.lock holding the
 * agent that reserved them, held while this run holds them (a file left by an earlier run is
 * taken over); reserveDirectory is an in-process lock on a path.
 */
package zendatra.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

public class FileUtils
{
  /** How often (ms) the host touches its long-term locks. */
  public static long m_touchMonitorInterval = 60000;

  protected static final Set<String> s_reservedDirectories = new HashSet<>();
  protected static final Set<String> s_longTermLocks = new HashSet<>();

  /** Creates the directory and its missing parents. */
  public static void checkOrCreateDirectory(String dir, int maxNewLevels) throws ServiceException
  {
    File file = new File(dir);
    if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory())
    {
      throw new ServiceException(-18, LocaleUtils.encodeMessage("csUnableToCreateDirectory", null, dir));
    }
  }

  public static void checkOrCreateDirectoryPrepareForLocks(String dir, int maxNewLevels,
    boolean isLockDir) throws ServiceException
  {
    checkOrCreateDirectory(dir, maxNewLevels);
  }

  /** 0 when the path exists as a file (isFile) or directory, else -16 (missing) or -18. */
  public static int checkFile(String path, boolean isFile, boolean isWritable)
  {
    File file = new File(path);
    if (!file.exists())
    {
      return -16;
    }
    if (file.isFile() != isFile || (isWritable && !file.canWrite()))
    {
      return -18;
    }
    return 0;
  }

  /** As checkFile(path, true, false); the flags select further checks in the host. */
  public static int checkFile(String path, int flags)
  {
    return checkFile(path, true, false);
  }

  public static boolean checkPathExists(String path)
  {
    return new File(path).exists();
  }

  public static void copyFile(String from, String to) throws ServiceException
  {
    try
    {
      Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, -18, "csUnableToCopyFile", from, to);
    }
  }

  public static void deleteFile(String path)
  {
    if (path != null)
    {
      new File(path).delete();
    }
  }

  /** Deletes the directory's contents, and the directory itself when deleteSelf. */
  public static void deleteDirectory(File dir, boolean deleteSelf)
  {
    File[] children = dir.listFiles();
    for (File child : (children == null) ? new File[0] : children)
    {
      if (child.isDirectory())
      {
        deleteDirectory(child, true);
      }
      else
      {
        child.delete();
      }
    }
    if (deleteSelf)
    {
      dir.delete();
    }
  }

  public static String fileSlashes(String path)
  {
    String result = path.replace('\\', '/');
    return (result.length() > 1 && result.endsWith("/")) ? result.substring(0, result.length() - 1) : result;
  }

  public static String directorySlashes(String path)
  {
    String result = path.replace('\\', '/');
    return result.endsWith("/") ? result : result + "/";
  }

  /** name when it is absolute, else name in dir (the working directory when dir is null). */
  public static String getAbsolutePath(String dir, String name)
  {
    String path = fileSlashes(name);
    if (new File(path).isAbsolute() || path.startsWith("/"))
    {
      return path;
    }
    return directorySlashes((dir == null) ? getWorkingDir() : dir) + path;
  }

  /** The path up to its last '/' ("a/b/c.txt" and "a/b/" give "a/b"; "" when there is none). */
  public static String getDirectory(String path)
  {
    String file = path.replace('\\', '/');
    int slash = file.lastIndexOf('/');
    return (slash < 0) ? "" : (slash == 0) ? "/" : file.substring(0, slash);
  }

  /** The parent directory (with a trailing slash), or null at the root. */
  public static String getParent(String path)
  {
    String file = fileSlashes(path);
    int slash = file.lastIndexOf('/');
    if (slash < 0 || file.equals("/"))
    {
      return null;
    }
    return file.substring(0, slash + 1);
  }

  public static String getName(String path)
  {
    String file = fileSlashes(path);
    return file.substring(file.lastIndexOf('/') + 1);
  }

  /** The extension of the file name, without the dot ("" when there is none). */
  public static String getExtension(String path)
  {
    return getExtension(path, false);
  }

  public static String getExtension(String path, boolean withDot)
  {
    String name = getName(path);
    int dot = name.lastIndexOf('.');
    return (dot < 0) ? "" : name.substring(withDot ? dot : dot + 1);
  }

  /** The file name without its extension. */
  public static String getRootName(String path)
  {
    String name = getName(path);
    int dot = name.lastIndexOf('.');
    return (dot < 0) ? name : name.substring(0, dot);
  }

  public static String getWorkingDir()
  {
    return directorySlashes(System.getProperty("user.dir"));
  }

  public static Object createBufferForStreaming(int size, int flags)
  {
    return new byte[size];
  }

  public static void releaseBufferForStreaming(Object buffer)
  {
  }

  public static void close(Closeable obj) throws IOException
  {
    if (obj != null)
    {
      obj.close();
    }
  }

  /** Closes the object when it can be closed, ignoring errors. */
  public static void closeObject(Object obj)
  {
    if (obj instanceof AutoCloseable)
    {
      try
      {
        ((AutoCloseable)obj).close();
      }
      catch (Exception ignore)
      {
        // closing quietly
      }
    }
  }

  public static void closeObjects(Object... objs)
  {
    for (Object obj : objs)
    {
      closeObject(obj);
    }
  }

  /** Waits until no other thread has the directory reserved, then reserves it. */
  public static void reserveDirectory(String dir) throws ServiceException
  {
    synchronized (s_reservedDirectories)
    {
      while (!s_reservedDirectories.add(fileSlashes(dir)))
      {
        try
        {
          s_reservedDirectories.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new ServiceException(e, "csUnableToReserveDirectory", dir);
        }
      }
    }
  }

  public static void releaseDirectory(String dir)
  {
    synchronized (s_reservedDirectories)
    {
      s_reservedDirectories.remove(fileSlashes(dir));
      s_reservedDirectories.notifyAll();
    }
  }

  /** True when the lock is now agent's; a lock already held in this run, by any agent, is not granted. */
  public static boolean reserveLongTermLock(String dir, String name, String agent, long interval,
    boolean isWait) throws ServiceException
  {
    checkOrCreateDirectory(dir, 1);
    File lock = new File(dir, name + ".lock");
    synchronized (s_longTermLocks)
    {
      try
      {
        if (s_longTermLocks.contains(lock.getPath()))
        {
          return false;
        }
        Files.write(lock.toPath(), agent.getBytes(StandardCharsets.UTF_8));
        return s_longTermLocks.add(lock.getPath());
      }
      catch (IOException e)
      {
        throw new ServiceException(e, -18, "csUnableToCreateLock", lock.getPath());
      }
    }
  }

  /** Removes the lock when agent holds it. */
  public static void releaseLongTermLock(String dir, String name, String agent)
  {
    File lock = new File(dir, name + ".lock");
    synchronized (s_longTermLocks)
    {
      try
      {
        if (new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8).equals(agent))
        {
          lock.delete();
          s_longTermLocks.remove(lock.getPath());
        }
      }
      catch (IOException ignore)
      {
        // no lock to release
      }
    }
  }

  public static boolean checkLongTermLock(String dir, String name)
  {
    synchronized (s_longTermLocks)
    {
      return s_longTermLocks.contains(new File(dir, name + ".lock").getPath());
    }
  }
}
