/*
 * Base class for background work: a subclass implements doAction and reports through the public
 * busy flag and error message, which WorkSync checks and reads.
 */
package com.zaltatro.commondlg;

import zendatra.util.IdcMessage;

public abstract class WorkActions
{
  public boolean m_isWorking = false;
  public IdcMessage m_errorMessage = null;

  public WorkActions()
  {
  }

  public abstract void doAction();

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

}
