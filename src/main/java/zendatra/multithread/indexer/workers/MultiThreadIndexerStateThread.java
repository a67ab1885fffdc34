/*
 * Runs one indexer job on a worker thread, but first decides whether the job should run at all,
 * given the other queued jobs for the same item. doAction checks whether the monitor has already
 * marked the job OLD. It then queries the jobs that share the dID, collection and action, and
 * either runs this job alone while retiring the others, runs it while keeping the others, or
 * retires this job and leaves the others. The work itself is processJob, which subclasses
 * override, and retired jobs go through cleanupJobAndMarkFinish. Database connections are released
 * after every run, whatever the outcome.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.multithread.indexer.MultiThreadIndexerMonitor;
import zendatra.multithread.indexer.MultiThreadIndexerUtils;
import zendatra.multithread.indexer.MultiThreadIndexerWorkspaceUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;
import zendatra.server.IdcThread;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;

public class MultiThreadIndexerStateThread extends IdcThread
{
    protected MultiThreadIndexerJob m_job;
    protected String m_state;
    /**
     * Passed as dLastAction in the same-item query; subclasses set it from their state, otherwise
     * it stays none.
     */
    protected String m_action = "none";
    /**
     * Monitor shared through SharedObjects; it tracks job states and queue sizes, and every state
     * change goes through it.
     */
    protected MultiThreadIndexerMonitor m_monitor;

    public MultiThreadIndexerStateThread(MultiThreadIndexerJob job) 
    {
    	m_job = job;
        m_monitor = (MultiThreadIndexerMonitor) SharedObjects.getObject("globalObjects", "MultiThreadIndexerMonitorObject");
        if (m_monitor == null)
        {
            Report.trace("multithreadindexer", "Indexer initialization was not successful during server start. Please refer to content server log.", null);
        }
    }

    public int doAction() 
    {
        try
        {
            // A job already marked OLD, for example by another job for the same item, is only
            // cleaned up and never processed.
            if (m_monitor.isJobOld(m_job.m_dJobID))
            {
            	cleanupJobAndMarkFinish();
            }
            else 
            {
            	DataBinder binder = new DataBinder();
            	binder.putLocal("dID", m_job.m_dID);
            	binder.putLocal("dLastAction", m_action);
            	binder.putLocal("dJobID", Long.toString(m_job.m_dJobID));
                binder.putLocal("dCollectionID", m_job.m_dCollectionID);
            	ResultSet rset = WorkspaceUtils.createResultSet("QMultiThreadIndexerSameItemJobs", binder);
            	
            	boolean isDoJob = true;
            	if (!rset.isEmpty())
            	{
            		if (SystemUtils.m_verbose)
        			{
            			Report.trace("multithreadindexer", "There are jobs associated with this item", null);
        			}
            		// Rows are copied so they can be walked with first and next; column 0 holds
            		// the job ID and column 1 the operation.
            		DataResultSet drset = new DataResultSet();
            		drset.copy(rset);
            		boolean isProcessCurrentOnly = true;
            		boolean isKeepAllJobs = false;
            		
                    String dCurrentJobOperation = m_job.m_dOperation;
                    boolean isJobCreate = "create".equals(dCurrentJobOperation);
                    boolean isJobUpdate = "update".equals(dCurrentJobOperation);
            		List<String> jobIdsForSameItem = new ArrayList<String>();

            		for (drset.first(); drset.isRowPresent(); drset.next())
            		{
            			String jobIDStr = drset.getStringValue(0);
            			long jobID = NumberUtils.parseLong(jobIDStr, 0);
            			jobIdsForSameItem.add(jobIDStr);
            			String dOperation = drset.getStringValue(1);
            			
            			// A newer job takes over unless this job is a create and the newer one is
            			// not. For example, job 10 update with row 12 update skips job 10, while
            			// job 10 create with row 12 update keeps looping.
            			if (jobID > m_job.m_dJobID)
            			{
	                		if (SystemUtils.m_verbose)
	                			{
	                			Report.trace("multithreadindexer", "A job has a greater dJobID - " + jobID, null);
	            			}
	                		if (!isJobCreate)
	                		{
	                            isProcessCurrentOnly = false;
	                            break;
	                		}
	                        if ("create".equals(dOperation))
	                        {
	                            isProcessCurrentOnly = false;
	                            break;
	                        }
            			}
                        else if (isJobUpdate && "create".equals(dOperation))
                        {                        	
                            if (SystemUtils.m_verbose)
                            {
                                Report.trace("multithreadindexer", "This is update job and a create job has a smaller dJobID - " + jobID, null);
                            }
                            isKeepAllJobs = true;
                            isProcessCurrentOnly = false;
                            break;
                        }
            		}
            		
            		// No row made this job give way, so every listed job, including newer
            		// non-create ones, is marked OLD and this job runs.
            		if (isProcessCurrentOnly)
            		{
                        m_monitor.markJobsOld(jobIdsForSameItem);
            		}
            		else if (!isKeepAllJobs)
            		{
            			isDoJob = false;
            		}
            	}
            	else if (SystemUtils.m_verbose)
            	{
            		Report.trace("multithreadindexer", "No other jobs are associated with this item. Process it.", null);
            	}
            	
            	if (isDoJob)
            	{
                    if (SystemUtils.m_verbose)
                    {
                        Report.trace("multithreadindexer", "Processing " + m_job + " Queue size is " + m_monitor.getQueueSize(m_job.m_dState), null);
                    }
                    processJob();
                    if (SystemUtils.m_verbose)
                    {
                        Report.trace("multithreadindexer", "Done Processing " + m_job, null);
                    }
                    // Another job may have marked this one OLD while processJob ran; cleanup then
                    // removes its temp files and sets its final state.
                    if (m_monitor.isJobOld(m_job.m_dJobID))
                    {
                        cleanupJobAndMarkFinish();
                    }
            	}
            	else
            	{
                    if (SystemUtils.m_verbose)
                    {
                        Report.trace("multithreadindexer", "Do not process this job " + m_job.m_dJobID, null);
                    }
                    cleanupJobAndMarkFinish();
            	}
            }
        }
        catch (Throwable t)
        {
            Report.error("multithreadindexer", "Failed to process job " + m_job, t);
            try
            {
                m_monitor.markState(m_job.m_dJobID, "Failed");
            }
            catch (DataException de)
            {
                Report.error("multithreadindexer", "Failed to mark job Failed " + m_job, de);
            }
        }
        finally
        {
        	// Runs on every path, so connections are never held between jobs.
        	MultiThreadIndexerWorkspaceUtils.releaseConnections();
        }
        return 2;
    }

    /**
     * Removes extraction temp files when OIT text extraction is on, then sets the state to OLD; a
     * DataException here is logged, not thrown.
     */
    private void cleanupJobAndMarkFinish()
    {
        Report.trace("multithreadindexer", "Node:" + SharedObjects.getEnvironmentValue("IDC_Id")+" marking as OLD for JobID: "+m_job.m_dJobID, null);
        if (MultiThreadIndexerUtils.m_isUseOITTextExtraction)
        {	
        	MultiThreadIndexerUtils.cleanupTempFiles(m_job.m_dJobID);
        }
        try {
             m_monitor.markStateEx(m_job.m_dJobID, "OLD", false);
        } catch (DataException e) {
             Report.error("multithreadindexer", "Failed marking multithreadindexer jobid = " + m_job.m_dJobID + " to Indexed state", e);
        }
    }

	/**
	 * Does nothing here; subclasses supply the work for their state, and an exception they throw
	 * makes doAction mark the job Failed.
	 */
	public void processJob() throws DataException, ServiceException {
	}
	
	  public static Object idcVersionInfo(Object o)
	  {
	    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	  }
}
