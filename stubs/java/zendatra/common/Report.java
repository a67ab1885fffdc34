/*
 * Stand-in for the host's log: trace lines go to standard error when m_verbose is on, errors
 * always do.
 */
package zendatra.common;

public class Report
{
  public static boolean m_verbose = false;

  public static void trace(String section, String msg, Throwable t)
  {
    if (m_verbose)
    {
      write("trace", section, msg, t);
    }
  }

  public static void error(String section, String msg, Throwable t)
  {
    write("error", section, msg, t);
  }

  protected static synchronized void write(String level, String section, String msg, Throwable t)
  {
    System.err.println(level + " [" + ((section == null) ? "system" : section) + "] "
      + ((msg == null) ? "" : msg));
    if (t != null)
    {
      t.printStackTrace();
    }
  }
}
