/*
 * Creates a ContainerWorkThread and gives it the WorkActions to run through init, but does not
 * start it; WorkSync starts the thread.
 */
package com.zaltatro.commondlg;

public class ThreadFactory
{
  public static ContainerWorkThread createWorkThread(String userAgent, WorkActions actionObj)
  {
    ContainerWorkThread workThread = new ContainerWorkThread();
    workThread.init(actionObj);
    return workThread;
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }
}
