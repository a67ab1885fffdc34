/*
 * Stand-in for the host's worker thread: run calls prepareInstance and then doAction again and
 * again while doAction returns 1 and prepareInstance true; 2 (or false) ends the thread. An error
 * doAction throws is logged and handleException's result counts instead.
 */
package zendatra.server;

import zendatra.common.Report;

public abstract class IdcThread extends Thread
{
  public IdcThread()
  {
  }

  public IdcThread(String name)
  {
    super(name);
  }

  public abstract int doAction();

  public boolean prepareInstance()
  {
    return true;
  }

  public int handleException()
  {
    return 2;
  }

  public void run()
  {
    int result = 1;
    while (result == 1 && prepareInstance())
    {
      try
      {
        result = doAction();
      }
      catch (Throwable t)
      {
        Report.error("system", "Thread " + getName() + " failed", t);
        result = handleException();
      }
    }
  }
}
