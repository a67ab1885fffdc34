/*
 * A unit of work that may throw ServiceException; WorkSync runs it on a worker thread and turns
 * any failure into a message.
 */
package com.zaltatro.commondlg;

import zendatra.common.ServiceException;

public interface WorkCallback
{
  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 66643 $";

  void doWork()
    throws ServiceException;
}
