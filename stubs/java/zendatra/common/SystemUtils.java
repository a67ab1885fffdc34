/*
 * Stand-in for the host's system helpers: trace switches, stop flag, sleeping and thread counts.
 */
package zendatra.common;

import java.util.concurrent.atomic.AtomicLong;

public class SystemUtils
{
  public static boolean m_verbose = false;
  public static boolean m_isServerStopped = false;
  public static boolean m_isDevelopmentEnvironment = false;

  protected static AtomicLong s_threadUseCount = new AtomicLong();

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public static void trace(String section, String msg)
  {
    Report.trace(section, msg, null);
  }

  public static void dumpException(String section, Throwable t)
  {
    Report.error(section, null, t);
  }

  /** The host notifies the object when it stops; the stand-in runs until its process ends. */
  public static void registerSynchronizationObjectToNotifyOnStop(Object obj)
  {
  }

  /** Counts the thread's use; the stand-in's log has no per-thread ids, so none is kept. */
  public static void assignReportingThreadIdToCurrentThread(int id)
  {
    s_threadUseCount.incrementAndGet();
  }

  public static void releaseReportingThreadIdForCurrentThread()
  {
  }

  public static int getThreadCount()
  {
    return Thread.activeCount();
  }

  public static long getTotalAccumulatedThreadUseCount()
  {
    return s_threadUseCount.get();
  }
}
