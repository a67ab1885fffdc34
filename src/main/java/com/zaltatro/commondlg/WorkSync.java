/*
 * Runs a WorkCallback on a separate ContainerWorkThread and blocks the caller until it finishes.
 * The callback is wrapped in an anonymous WorkActions whose m_isWorking flag is shared by both
 * threads: the caller sets it before starting the thread, and the worker clears it in a finally
 * block. Any exception becomes the returned IdcMessage; null means success.
 */
package com.zaltatro.commondlg;

import zendatra.common.IdcMessageFactory;
import zendatra.util.IdcMessage;

import java.net.URL;

public class WorkSync
{
  public static URL m_cgiURLObject = null;
  public static boolean m_isInitialized = false;

  /**
   * performSyncAction encapsulate the work process in an asynchronous thread and will block until work is done
   * @param workCallback WorkCallback of work to be done
   * @return IdcMessage  of error, if any
   */
  public static IdcMessage performSyncAction(WorkCallback workCallback)
  {
    final WorkCallback workCb = workCallback;
    final WorkActions worker = new WorkActions()
    {
      @Override
      public void doAction()
      {
        try
        {
          workCb.doWork();
        }
        catch (Exception serviceEx)
        {
          // This catches every Exception, not just ServiceException, so runtime failures are also
          // returned as a message rather than ending the thread silently.
          m_errorMessage = IdcMessageFactory.lc(serviceEx);
        }
        finally
        {
          // This runs in finally, so the flag is cleared on failure too; otherwise the waiting
          // loop below would never exit.
          synchronized (this)
          {
            m_isWorking = false;
            notify();
          }
        }
      }
    };
    ContainerWorkThread workThread = ThreadFactory.createWorkThread(ContainerEnv.m_browserVersion, worker);
    // The flag must be set before start(); if the worker ran first, the loop could see false and
    // return before the work began.
    worker.m_isWorking = true;
    workThread.start();
    synchronized (worker)
    {
      while (worker.m_isWorking)
      {
        try
        {
          // The wait is limited to 100 ms, so the flag is checked again at least that often even
          // if no notify reaches this monitor.
          worker.wait(100);
        }
        catch (InterruptedException ie)
        {
          // keep the interrupt status and stop waiting
          Thread.currentThread().interrupt();
          return IdcMessageFactory.lc(ie);
        }
      }
      return worker.m_errorMessage;
    }
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

}
