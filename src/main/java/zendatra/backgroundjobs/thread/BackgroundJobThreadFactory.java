/*
 * Creates the threads of one background execution pool, named after the pool and numbered from
 * 0, as daemons so that a pool's idle threads do not keep the server running.
 */
package zendatra.backgroundjobs.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundJobThreadFactory implements ThreadFactory
{
  private final String m_namePrefix;
  private final AtomicLong m_threadCount = new AtomicLong();

  public BackgroundJobThreadFactory(String namePrefix)
  {
    m_namePrefix = namePrefix;
  }

  public Thread newThread(Runnable r)
  {
    Thread t = new Thread(r, m_namePrefix + m_threadCount.getAndIncrement());
    t.setDaemon(true);
    return t;
  }
}
