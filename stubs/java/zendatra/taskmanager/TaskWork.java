/*
 * Stand-in for the host's task work: what a queued task runs (startWork gives the command line),
 * how its output is judged and what is done when it has run.
 */
package zendatra.taskmanager;

public interface TaskWork
{
  String[] startWork();

  boolean isSuccessful(String output);

  void finishWork(TaskInfo info);

  void cleanUp();
}
