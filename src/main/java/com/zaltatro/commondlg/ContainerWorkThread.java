/*
 * Runs a WorkActions object's doAction on its own thread and records any ServiceException as the
 * worker's error message. init must be called before start, since run reads m_worker directly.
 */
package com.zaltatro.commondlg;

import zendatra.common.IdcMessageFactory;
import zendatra.common.ServiceException;

/**The ContainerWorkThread is the work thread which runs the action
   of a WorkActions object.
*/
public class ContainerWorkThread extends Thread
{
	WorkActions m_worker = null;

	public void init(WorkActions worker)
	{
		m_worker = worker;
	}

	public void performAction() throws ServiceException
	{
		if(m_worker != null)
		{
			m_worker.doAction();
		}
	}

	public void run()
	{
		try
		{
			// Clears a message left from an earlier run so a success is not reported as a failure.
			m_worker.m_errorMessage = null;
			performAction();
		}catch (ServiceException e)
		{
			// A message the worker set itself takes precedence over the exception's.
			if (m_worker.m_errorMessage == null)
			{
				m_worker.m_errorMessage = IdcMessageFactory.lc(e);
			}
			e.printStackTrace();
		}
	}

	public static Object idcVersionInfo(Object dummy) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
    }
}
