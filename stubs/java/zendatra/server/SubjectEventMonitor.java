/*
 * Stand-in for the host's subject monitor: told of each change of the subject it watches, and
 * asked whether it sees a change of its own.
 */
package zendatra.server;

public interface SubjectEventMonitor
{
  boolean checkForChange(String subject, long curTime);

  void handleChange(String subject, boolean isExternal, long counter, long curTime);
}
