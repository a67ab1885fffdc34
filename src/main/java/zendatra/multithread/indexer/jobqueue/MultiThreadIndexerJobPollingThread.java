/*
 * Runs one background poller that pulls indexer jobs from the database one state at a time and
 * feeds them to the monitor's queues. Callers of scheduleReload add a state to a shared, ordered
 * set. prepareInstance takes the oldest state out, or waits on this object until it is notified or
 * the wait time passes. doAction relies on prepareInstance having set m_currentState: it reloads
 * that state, or puts it back if the monitor's queue for it is over the limit. All access to the
 * set is synchronized on this object, which is also the object the poller waits on.
 */
package zendatra.multithread.indexer.jobqueue;

import zendatra.common.DateUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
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
import zendatra.server.IdcThread;
import zendatra.shared.SharedObjects;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

public class MultiThreadIndexerJobPollingThread extends IdcThread
{
    /**
     * Default for the MTIQueueSizeLimit setting; unlike the reload count, a configured value
     * larger than this is not capped.
     */
    private static final int MAX_QUEUE_SIZE = 50000;
    
    private int m_queueSizeLimit = -1;
    
    /**
     * Upper bound on how many job rows one reload takes; a larger MTIReloadJobCount setting is cut
     * down to this value.
     */
    private static final int MAX_RELOAD_JOBCOUNT = 1000;
    
    private int m_reloadJobCount = -1;
    
    /**
     * States waiting to be reloaded, kept in insertion order. Because this is a set, scheduling a
     * state that is already waiting adds nothing, so repeated requests for a state collapse into
     * one reload.
     */
    private LinkedHashSet<String> m_waitingStates;
    
    /**
     * Set by prepareInstance when it takes a state from the set, and read by the following
     * doAction.
     */
    private String m_currentState = null;
    
    /**
     * One day in milliseconds (24*60*60*1000); this is the longest the poller sleeps with nothing
     * scheduled, unless MTIJobPollerWaitTime overrides it.
     */
    private static final long DEFAULT_WAIT_TIME = 86400000L;
    
    private long m_waitTime = -1;
    
    /**
     * One hour in milliseconds, used when MTIJobPollerTimeOut is not set.
     */
    private static final long DEFAULT_TIME_OUT = 3600000L;
    
    private long m_timeOut = -1;
    
    private MultiThreadIndexerMonitor m_monitor;
    
    public MultiThreadIndexerJobPollingThread(MultiThreadIndexerMonitor monitor)
    {
        this.m_monitor = monitor;
        setName("MTIJobPoller");
        setDaemon(true);
        
        this.m_waitingStates = new LinkedHashSet<String>();
        this.m_reloadJobCount = SharedObjects.getEnvironmentInt(
                "MTIReloadJobCount", 1000);
        // A configured count above 1000 is clamped, so 5000 becomes 1000; smaller values are kept
        // as they are.
        if (this.m_reloadJobCount > MAX_RELOAD_JOBCOUNT)
        {
            this.m_reloadJobCount = MAX_RELOAD_JOBCOUNT;
        }
        this.m_queueSizeLimit = SharedObjects.getEnvironmentInt(
                "MTIQueueSizeLimit", MAX_QUEUE_SIZE);
        Report.trace(
                "multithreadindexer",
                "Initialized Job Poller thread. Each reload loads "
                        + this.m_reloadJobCount
                        + " jobs and maximum pending jobs number is "
                        + this.m_queueSizeLimit, null);
        
        try
        {
            String waitTimeStr = SharedObjects
                    .getEnvironmentValue("MTIJobPollerWaitTime");
            // The default is assigned before parsing, so a value that fails to parse is only
            // reported and the one-day default stays in place.
            this.m_waitTime = DEFAULT_WAIT_TIME;
            if ((waitTimeStr != null) && (waitTimeStr.length() != 0))
            {
                this.m_waitTime = DateUtils.parseTime(waitTimeStr);
            }
        } catch (DataException e)
        {
            Report.error("multithreadindexer",
                    "Failed to parse 'MTIJobPollerWaitTime' value.", e);
        }
        
        try
        {
            String timeOutStr = SharedObjects
                    .getEnvironmentValue("MTIJobPollerTimeOut");
            // Same pattern as the wait time: an unparsable value leaves the one-hour default.
            this.m_timeOut = DEFAULT_TIME_OUT;
            if ((timeOutStr != null) && (timeOutStr.length() != 0))
            {
                this.m_timeOut = DateUtils.parseTime(timeOutStr);
            }
        } catch (DataException e)
        {
            Report.error("multithreadindexer",
                    "Failed to parse 'MTIJobPollerTimeOut' value.", e);
        }
    }
    
    /**
     * Blocks until a scheduled state is available, then returns true with that state stored in
     * m_currentState; returns false once the server is stopped. An empty set makes next() throw,
     * and that exception is the signal to release connections and wait. The emptiness check is
     * repeated under the lock because a state may have been scheduled after the failed take, and
     * waiting in that case would delay it until the next notify or timeout.
     */
    public boolean prepareInstance()
    {
        while (!SystemUtils.m_isServerStopped)
        {
            try
            {
                try
                {
                    synchronized (this)
                    {
                        this.m_currentState = this.m_waitingStates.iterator()
                                .next();
                        this.m_waitingStates.remove(this.m_currentState);
                    }
                    return true;
                } catch (final NoSuchElementException e)
                {
                    if (SystemUtils.m_verbose)
                    {
                        Report.trace(
                                "multithreadindexer",
                                "Reindex expired jobs.", null);
                    }
                    MultiThreadIndexerWorkspaceUtils.releaseConnections();
                    
                    // No pending state: wait until scheduleReload() notifies or the wait time passes.
                    synchronized (this)
                    {
                        if (this.m_waitingStates.isEmpty())
                        {
                            try
                            {
                                if (SystemUtils.m_verbose)
                                {
                                    Report.trace(
                                            "multithreadindexer",
                                            "Finish all jobs. Wait till new job comes in.",
                                            null);
                                }
                                // Either a notify from scheduleReload or the timeout ends the
                                // wait. In both cases the loop tries the take again, and if
                                // nothing was scheduled it simply waits again.
                                wait(this.m_waitTime);
                            } catch (InterruptedException e1)
                            {
                                Report.trace(null, null, e1);
                            }
                        }
                    }
                }
            } catch (final Throwable t)
            {
                // Any other error is traced and the loop continues, so only server shutdown ends
                // it.
                Report.trace(null, "JobPoller-getNextServiceInstance()", t);
            }
        }
        return false;
    }
    
    /**
     * Works on the state picked by prepareInstance. If the monitor's queue is at or below the
     * limit, jobs are loaded now; if it is above, the state goes back into the waiting set instead
     * of growing the queue. With the default limit of 50000, a queue of 50000 still reloads, while
     * 50001 defers. It returns 1 on success and on failure, and connections are released in every
     * case.
     */
    public int doAction()
    {
        try
        {
            final int size = this.m_monitor
                    .getQueueSize(this.m_currentState);
            if (size <= this.m_queueSizeLimit)
            {
                reload(this.m_currentState);
            } else
            {
                scheduleReload(this.m_currentState);
            }
        } catch (Throwable t)
        {
            Report.error(null, "Failed reloading queues", t);
            return 1;
        } finally
        {
            MultiThreadIndexerWorkspaceUtils.releaseConnections();
        }
        
        return 1;
    }
    
    /**
     * Returns 1, the same value doAction returns in every case.
     */
    public int handleException()
    {
        return 1;
    }
    
    /**
     * Works in two phases. First it selects jobs for the state with one of four queries, keeps at
     * most m_reloadJobCount rows, and passes their ids to UMTIJobs. Then, if the monitor has
     * threads for the state, it reads rows back with QMTIEnqueue and submits each one as a job. A
     * failure in the first phase reschedules the state instead of throwing. Failures in the second
     * phase propagate to doAction, except errors from single submits, which are only reported.
     */
    private void reload(String state) throws DataException, ServiceException
    {
        if (SystemUtils.m_verbose)
        {
            Report.trace("multithreadindexer", "Load jobs for state:" + state
                    + ".", null);
        }
        
        boolean isStickyIndexer = MultiThreadIndexerUtils.m_isStickyIndexer;
        boolean isInitialState = MultiThreadIndexerUtils.isInitialState(state);
        DataBinder binder = new DataBinder();
        binder.putLocal("dState", state);
        binder.putLocal("dLastAction", this.m_monitor.getActionName(state));
        binder.putLocal("dLastActionNodeID",
                MultiThreadIndexerUtils.m_currentNodeId);
        binder.putLocal("dCurrentTimestamp", LocaleUtils.formatODBC(new Date()));
        // dInDate is set one minute ahead of now, so a poll at 10:00:00 passes 10:01:00 in ODBC
        // form.
        long now = System.currentTimeMillis();
        Date dte = new Date(now + 60000L);
        String str = LocaleResources.m_odbcFormat.format(dte);
        binder.putLocal("dInDate", str);
        String query = null;
        // Sticky queries are used only when sticky mode is on and this node has an id. Initial and
        // non-initial states get separate queries, which gives four choices.
        if (isStickyIndexer && (MultiThreadIndexerUtils.m_currentNodeId != null))
        {
            if (isInitialState)
            {
                query = "QMTIJobInitialSticky";
            } else
            {
                query = "QMTIJobSticky";
            }
        } else
        {
            if (isInitialState)
            {
                query = "QMTIJobInitial";
            } else
            {
                query = "QMTIJob";
            }
        }
        
        try
        {
            ResultSet rset = WorkspaceUtils.createResultSet(query,
                    binder);
            if (rset.isEmpty())
            {
                if (SystemUtils.m_verbose)
                {
                    Report.trace("multithreadindexer", "No job is available for state:"
                            + state + "  Number of pending jobs: "
                            + this.m_monitor.getQueueSize(state), null);
                }
                return;
            }
            DataResultSet drset = new DataResultSet();
            // The copy stops after m_reloadJobCount rows. hasMoreJobs is read from isCopyAborted
            // afterwards, and when it is true the state is rescheduled so a later reload can pick
            // up the remaining rows.
            drset.copy(rset, this.m_reloadJobCount);
            
            boolean hasMoreJobs = drset.isCopyAborted();
            
            IdcStringBuilder isb = new IdcStringBuilder();
            drset.first();
            while (drset.isRowPresent())
            {
                String dJobID = drset.getStringValueByName("dJobID");
                isb.append(dJobID);
                isb.append(',');
                drset.next();
            }
            // Drops the trailing comma, so ids 7 and 9 give "7,9".
            String jobStr = (String) isb.subSequence(0, isb.length() - 1);
            binder.putLocal("dJobIDs", jobStr);
            
            // The update runs with the same binder, so it sees dState, dLastAction,
            // dLastActionNodeID and both timestamps along with dJobIDs.
            WorkspaceUtils.execute("UMTIJobs", binder);
            if (SystemUtils.m_verbose)
            {
                Report.trace("multithreadindexer", drset.getNumRows()
                        + " jobs are found for state:" + state + " : ["
                        + jobStr + "]", null);
            }
            
            if (hasMoreJobs)
            {
                if (SystemUtils.m_verbose)
                {
                    Report.trace("multithreadindexer",
                            "JobPoller - reload() - hasMoreJobs=true.", null);
                }
                scheduleReload(state);
            }
        } catch (Exception e)
        {
            // Any failure in this phase, including a failure of the update, puts the state back in
            // the waiting set instead of failing doAction.
            if (SystemUtils.m_verbose)
            {
                Report.trace("multithreadindexer", "Failed to get jobs for state:"
                        + state, e);
            }
            scheduleReload(state);
            return;
        }
        
        int threadCount = this.m_monitor.getThreadCount(state);
        // With no threads for the state, nothing is submitted to the monitor.
        if (threadCount == 0)
        {
            Report.trace(
                    "multithreadindexer",
                    "No ThreadPool configured. Finished Reloading jobs for State:"
                            + state, null);
            return;
        }
        // Uses the same binder as the first phase, and unlike the first copy its rows are not
        // capped by m_reloadJobCount.
        ResultSet rset = WorkspaceUtils.createResultSet("QMTIEnqueue",
                binder);
        if (rset.isEmpty())
        {
            if (SystemUtils.m_verbose)
            {
                Report.trace("multithreadindexer", "No job is available for state:"
                        + state + "  Number of pending jobs: "
                        + this.m_monitor.getQueueSize(state), null);
            }
            return;
        }
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();
        while (drset.isRowPresent())
        {
            String dJobID = drset.getStringValueByName("dJobID");
            // A missing or unparsable dJobID becomes 0 instead of failing the row.
            long jobID = NumberUtils.parseLong(dJobID, 0);
            String dID = drset.getStringValueByName("dID");
            String dDocName = drset.getStringValueByName("dDocName");
            String dRetryCount = drset.getStringValueByName("dRetryCount");
            String dCollectionID = drset.getStringValueByName("dCollectionID");
            String dOperation = drset.getStringValueByName("dOperation");
            MultiThreadIndexerJob job = new MultiThreadIndexerJob(jobID, dID,
                    dDocName, dRetryCount, dCollectionID, dOperation, state);
            try
            {
                this.m_monitor.submitJob(job);
            } catch (Throwable t)
            {
                // A failed submit is reported, and the loop moves on to the next row.
                Report.error("multithreadindexer", "Failed to load job to queue "
                        + job, t);
            }
            
            drset.next();
        }
        
        Report.trace(
                "multithreadindexer",
                "Finished Reloading jobs for State:" + state
                        + " Queue size is " + this.m_monitor.getQueueSize(state), null);
    }
    
    /**
     * Public, so code besides reload and doAction can request a reload of a state. Adding the
     * state and notifying under the same lock wakes a poller waiting in prepareInstance. A state
     * that is already waiting keeps its original position in the order.
     */
    public void scheduleReload(String state)
    {
        synchronized (this)
        {
            this.m_waitingStates.add(state);
            if (SystemUtils.m_verbose)
            {
                Report.trace("multithreadindexer", "Waiting state queue is: "
                        + Arrays.toString(this.m_waitingStates.toArray()),
                        null);
            }
            notify();
        }
        
        if (SystemUtils.m_verbose)
        {
            Report.trace(
                    "multithreadindexer",
                    "Need to load jobs for State:" + state
                            + " Size of queue is "
                            + this.m_monitor.getQueueSize(state), null);
        }
    }
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
