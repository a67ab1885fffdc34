/*
 * Stand-in for the host's stopwatch: elapsed time from start (or construction) to stop, traced
 * by traceAndRestart.
 */
package zendatra.common;

public class IntervalData
{
  protected String m_name;
  protected long m_start;
  protected long m_interval;

  public IntervalData()
  {
    this(null);
  }

  public IntervalData(String name)
  {
    m_name = name;
    start();
  }

  public void reset()
  {
    m_interval = 0;
    start();
  }

  public void start()
  {
    m_start = System.nanoTime();
  }

  public void stop()
  {
    m_interval = System.nanoTime() - m_start;
  }

  /** The stopped interval in nanoseconds. */
  public long getInterval()
  {
    return m_interval;
  }

  public void traceAndRestart(String section, String msg)
  {
    stop();
    Report.trace(section, ((m_name == null) ? "" : m_name + " ") + msg + " " + m_interval / 1000000L
      + " ms", null);
    start();
  }

  public String toString()
  {
    return m_interval / 1000000L + " ms";
  }
}
