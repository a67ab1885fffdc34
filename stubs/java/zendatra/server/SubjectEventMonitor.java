/*
 * Stand-in for the host's subject monitor: told of each change of the subject it watches, and
 * asked whether it sees a change of its own.
 */
package zendatra.server;

public interface SubjectEventMonitor
{
  void handleChange(String subject, boolean isExternal, long counter, long curTime);
}
