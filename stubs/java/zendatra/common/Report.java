/*
 * Stand-in for the host's log: lines go to standard error; trace and debug lines only when
 * m_verbose is on. Encoded messages (see LocaleUtils) are localized; the forms with a message
 * key encode the key and its arguments first.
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

  public static void trace(String section, Throwable t, String key, Object... args)
  {
    trace(section, LocaleUtils.encodeMessage(key, null, args), t);
  }

  public static void debug(String section, String msg, Throwable t)
  {
    if (m_verbose)
    {
      write("debug", section, msg, t);
    }
  }

  public static void debug(String section, Throwable t, String key, Object... args)
  {
    debug(section, LocaleUtils.encodeMessage(key, null, args), t);
  }

  public static void info(String section, String msg, Throwable t)
  {
    write("info", section, msg, t);
  }

  public static void info(String section, Throwable t, String key, Object... args)
  {
    info(section, LocaleUtils.encodeMessage(key, null, args), t);
  }

  public static void warning(String section, String msg, Throwable t)
  {
    write("warning", section, msg, t);
  }

  public static void warning(String section, Throwable t, String key, Object... args)
  {
    warning(section, LocaleUtils.encodeMessage(key, null, args), t);
  }

  public static void error(String section, String msg, Throwable t)
  {
    write("error", section, msg, t);
  }

  public static void error(String section, Throwable t, String key, Object... args)
  {
    error(section, LocaleUtils.encodeMessage(key, null, args), t);
  }

  public static void fatal(String section, String msg, Throwable t)
  {
    write("fatal", section, msg, t);
  }

  public static void deprecatedUsage(String msg)
  {
    trace("deprecated", msg, null);
  }

  protected static synchronized void write(String level, String section, String msg, Throwable t)
  {
    System.err.println(level + " [" + ((section == null) ? "system" : section) + "] "
      + LocaleResources.localizeMessage(msg, null));
    if (t != null)
    {
      t.printStackTrace();
    }
  }
}
