/*
 * Builds one ThreadPoolExecutor per row of the BackgroundExecutionPools table and submits job
 * threads to those executors. init must run first: until it does, the pool map is empty and every
 * submission fails. submitJob instantiates the job type's class with the request, status bean, job
 * id and user. It stamps recoverable jobs with the execution node and id, then startThread hands
 * the thread to the executor named by the type's pool. Failures are reported and return false
 * rather than throwing.
 */
package zendatra.backgroundjobs.thread;

import zendatra.backgroundjobs.beans.BackgroundJobType;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.thread.jobs.BackgroundJobThread;
import zendatra.backgroundjobs.thread.jobs.RecoverableBackgroundJobThread;
import zendatra.backgroundjobs.utils.BackgroundJobRecoveryUtils;
import zendatra.common.ClassHelper;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the execution pools and instantiates
 * the appropriate job execution class in order
 * to actually execute the provided jobs.
 *
 */
public class BackgroundJobManager
{
    /**
     * Set once by init, even when the table is missing, so later init calls do nothing; init is
     * synchronized, so only one caller builds the pools.
     */
    private static boolean m_isInit = false;
    
    /**
     * Maps pool name to executor; filled only by init and read without locking by startThread.
     */
    private static Map<String, ThreadPoolExecutor> m_poolExecutors;

    static
    {
        m_poolExecutors = new HashMap<String, ThreadPoolExecutor>();
    }

    public synchronized static void init()
    {
        if (m_isInit == false)
        {
            final DataResultSet executionPools = SharedObjects.getTable("BackgroundExecutionPools");
            if (executionPools != null)
            {
                for (executionPools.first(); executionPools.isRowPresent(); executionPools.next())
                {
                    final Map<String, String> row = executionPools.getCurrentRowMap();

                    final String bgpNameType = row.get("bgpNameType");
                    // A missing or non-numeric value in any of these four columns becomes -1.
                    final int bgpCorePoolSize = NumberUtils.parseInteger(row.get("bgpCorePoolSize"), -1);
                    final int bgpMaximumPoolSize = NumberUtils.parseInteger(row.get("bgpMaximumPoolSize"), -1);
                    final int bgpKeepAliveTime = NumberUtils.parseInteger(row.get("bgpKeepAliveTime"), -1);
                    final int bgpMaximumQueueCapacity = NumberUtils.parseInteger(row.get("bgpMaximumQueueCapacity"), -1);

                    try
                    {
                        // The queue is fair, so threads blocked on it are served in arrival order; its
                        // capacity caps how many jobs can wait for a thread.
                        final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(bgpMaximumQueueCapacity, true);

                        final ThreadFactory threadFactory = new BackgroundJobThreadFactory("bgpQueue-" + bgpNameType);

                        // Threads grow past the core size only when the queue is full. For example,
                        // with core 2, max 4 and capacity 10, jobs 1–2 start threads, jobs 3–12 wait,
                        // jobs 13–14 start extra threads, and job 15 is rejected while all are busy.
                        final ThreadPoolExecutor backgroundPoolExecutor = new ThreadPoolExecutor(
                                bgpCorePoolSize, bgpMaximumPoolSize,
                                bgpKeepAliveTime, TimeUnit.MILLISECONDS, 
                                workQueue, threadFactory);

                        // Core threads also end after the keep-alive idle time (in milliseconds), so
                        // an unused pool holds no threads; a keep-alive of zero keeps them.
                        if (bgpKeepAliveTime > 0)
                        {
                            backgroundPoolExecutor.allowCoreThreadTimeOut(true);
                        }

                        if (Report.m_verbose)
                        {
                            Report.trace("bulkactions", String.format("adding background queue %s bgpCorePoolSize: %d bgpMaximumPoolSize: %d bgpKeepAliveTime: %d bgpMaximumQueueCapacity: %d",
                                    bgpNameType, bgpCorePoolSize, bgpMaximumPoolSize, bgpKeepAliveTime, bgpMaximumQueueCapacity), null);
                        }

                        // The key is the name that BackgroundJobType.getBgtPool must match; a repeated
                        // name replaces the earlier entry in the map.
                        m_poolExecutors.put(bgpNameType, backgroundPoolExecutor);
                    }
                    catch (final IllegalArgumentException e)
                    {
                        Report.error("bulkactions", "Unable to create background pool " + bgpNameType, e);
                    }
                }
            } 
            else
            {
                // With no table, no pool exists, so every later submitJob returns false.
                final String msg = LocaleUtils.encodeMessage("csBulkActionsPoolsNotInited", null);
                Report.error("bulkactions", msg, null);
            }
            m_isInit = true;
        }
    }

    /**
     * This method first gets the appropriate executable class (BackgroundJobThread)
     * for this job.  Then it calls startThread to actually submit
     * the job to the executor queue of the job type's pool.
     * @param jsonRequest 
     * @param statusBean 
     * @param jobId 
     * @param bgJobInfo 
     * @param user 
     * 
     * @return true if the job was submitted
     */
    // if an error occurs, return false
    public static boolean submitJob(final String jsonRequest, final StatusBean statusBean, final String jobId, final BackgroundJobType bgJobInfo, final String user)
    {
        BackgroundJobThread jobThread = null;
        final String jobClassPath = bgJobInfo.getBgtClass();
        // instantiate job thread
        try
        {
            final ClassHelper helper = new ClassHelper();
            // These are the constructor arguments for the job class, passed in this order.
            final Object[] param = {jsonRequest, statusBean, jobId, user};
            helper.init(jobClassPath, param);
            // A class that loads but is not a BackgroundJobThread is refused with the same message
            // as one that fails to load.
            if (helper.m_obj instanceof BackgroundJobThread)
            {
                jobThread = (BackgroundJobThread)helper.m_obj;
            } else {
                final String msg = LocaleUtils.encodeMessage("csBulkActionsJobClasspathNotInited", null, jobClassPath);
                Report.error("bulkactions", msg, null);
                return false;
            }
        } catch (final ServiceException exp) {
            final String msg = LocaleUtils.encodeMessage("csBulkActionsJobClasspathNotInited", null, jobClassPath);
            Report.error("bulkactions", msg, null);
            return false;
        }

        // A recoverable type needs a RecoverableBackgroundJobThread stamped with this node's
        // execution node and id before it is queued; if either step fails, nothing is submitted.
        if (bgJobInfo.isRecoverOnRestart())
        {
            if (!(jobThread instanceof RecoverableBackgroundJobThread))
            {
                Report.error("bulkactions", "Recoverable job requires RecoverableBackgroundJobThread: " + jobClassPath, null);
                return false;
            }
            try
            {
                ((RecoverableBackgroundJobThread)jobThread).setExecutionOwner(
                        BackgroundJobRecoveryUtils.getExecutionNode(), 
                        BackgroundJobRecoveryUtils.getExecutionId());
            } catch ( final DataException e)
            {
                Report.error("bulkactions", "Unable to establish background job ownership", e);
                return false;
            }
        }
        // submit the newly instantiated job thread
        return startThread(jobThread, bgJobInfo.getBgtPool());
    }

    private static boolean startThread(final BackgroundJobThread jobThread, final String bgtPool)
    {

        if (jobThread != null)
        {
            // No entry means either an unknown pool name or that init has not run yet.
            final ThreadPoolExecutor pool = m_poolExecutors.get(bgtPool);
            if (pool != null)
            {
                try
                {
                    // submit wraps the job in a Future that is discarded, so exceptions thrown
                    // while the job runs are not seen here; true only means the executor accepted
                    // it.
                    pool.submit(jobThread);
                    return true;
                } catch (final NullPointerException | RejectedExecutionException reject)
                {
                    final String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotSubmitted", null, bgtPool);
                    Report.error("bulkactions", msg, reject);
                    return false;
                }
            } else {
                final String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotSubmitted", null, bgtPool);
                Report.error("bulkactions", msg, null);
            }
        }
        return false;
    }

    /**
     * Returns a fixed revision string; the argument is ignored.
     */
    public static Object idcVersionInfo(final Object param)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
    }

}
