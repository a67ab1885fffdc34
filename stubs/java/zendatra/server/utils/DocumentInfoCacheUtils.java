/*
 * Stand-in for the host's document cache clock: a time stamp shared by the server's nodes (the
 * stand-in has one node).
 */
package zendatra.server.utils;

public class DocumentInfoCacheUtils
{
  /** Read the shared time stamp and move it to now. */
  public static final int F_READ_SYNC_AND_UPDATE = 1;

  protected static long s_sharedTimestamp = System.currentTimeMillis();

  /** The shared time stamp (ms); with F_READ_SYNC_AND_UPDATE it becomes the current time first. */
  public static synchronized long synchronizeSharedTimestamp(int flags)
  {
    if ((flags & F_READ_SYNC_AND_UPDATE) != 0)
    {
      s_sharedTimestamp = Math.max(s_sharedTimestamp, System.currentTimeMillis());
    }
    return s_sharedTimestamp;
  }
}
