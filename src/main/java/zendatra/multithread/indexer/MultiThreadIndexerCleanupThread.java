/*
 * Runs as a repeating worker for the indexer monitor. Until MultiThreadIndexerUtils knows this
 * node's id, each call does nothing and returns 2. After that, each call marks this node's dead
 * jobs once, then asks the monitor to reload its Failed, NewExtracting and ExtractedIndexing lists
 * and pauses five seconds. The dead-job update receives the node id and the time the thread was
 * constructed.
 */
package zendatra.multithread.indexer;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.WorkspaceUtils;
import zendatra.server.IdcThread;

import java.util.Date;

/**
 * This class marks the dead jobs of this node once and then periodically
 * schedules reloads of the monitor's job states.
 * 
 */
public class MultiThreadIndexerCleanupThread extends IdcThread
{	
	/**
	 * Monitor whose job states get reloads scheduled.
	 */
	private MultiThreadIndexerMonitor m_monitor = null;
	
	/**
	 * ODBC-formatted construction time, sent as dStartDate with the dead-job update.
	 */
	private String m_startDate = null;
	
	/**
	 * Set only after the dead-job update succeeds. A DataException leaves it false, so the update
	 * is tried again on the next call.
	 */
	private boolean cleanupComplete = false;

	/**
	 * Constructor
	 */
	public MultiThreadIndexerCleanupThread(MultiThreadIndexerMonitor monitor)
	{
		Date date = new Date();
		m_startDate = LocaleUtils.formatODBC(date);
		m_monitor = monitor;
	}

	/**
	 * Returns 1 to run again once the node id is known, 2 otherwise.
	 */
	public int doAction()
	{
		if (MultiThreadIndexerUtils.m_currentNodeId != null)
		{
			if (!cleanupComplete)
			{
				DataBinder binder = new DataBinder();
				binder.putLocal("dNodeID", MultiThreadIndexerUtils.m_currentNodeId);
				binder.putLocal("dStartDate", m_startDate);
				try
				{
					WorkspaceUtils.execute("UMultiThreadIndexerDeadJobs", binder);
					cleanupComplete = true;
				}
				catch (DataException e)
				{
					Report.error(null, "Failed to clean up dead jobs.", e);
				}
			}
						
			m_monitor.scheduleReload("Failed");
			m_monitor.scheduleReload("NewExtracting");
			m_monitor.scheduleReload("ExtractedIndexing");
			
			try
			{
				// Paces the reload requests to one round every five seconds. An interrupt just
				// ends the pause early, and the call still returns 1.
				Thread.sleep(1000 * 5);
			}
			catch (InterruptedException ie)
			{
			}
			
			return 1;
		}
		return 2;
	}


	public boolean prepareInstance()
	{
		return true;
	}


	public static Object idcVersionInfo(Object info)
	{
		String version = "releaseInfo=dev," + "releaseRevision=$Rev: 173260 $";
		return version;
	}


}
