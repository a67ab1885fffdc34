/*
 * Handles jobs in the Failed state by counting the retry and deciding what happens next. Most
 * retries are scheduled again after a five-second delay. The third retry first switches the job to
 * a metadata-only update, and the fifth marks the job Dead and ends retrying.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.WorkspaceUtils;
import zendatra.multithread.indexer.MultiThreadIndexerUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;

public class MultiThreadIndexerFailedStateThread extends
        MultiThreadIndexerStateThread
{
    public MultiThreadIndexerFailedStateThread(MultiThreadIndexerJob job)
    {
        super(job);
        this.m_state = "Failed";
        this.m_action = this.m_monitor.getActionName(this.m_state);
    }
    
    @Override
    public void processJob() throws DataException, ServiceException
    {
        if (MultiThreadIndexerUtils.m_isUseOITTextExtraction)
        {
            MultiThreadIndexerUtils.cleanupTempFiles(this.m_job.m_dJobID);
        }
        // The stored count is the number of earlier retries, so a job with dRetryCount 2 is now on
        // retry 3; a missing value counts as 0, which makes this retry 1.
        int retryCount = NumberUtils.parseInteger(this.m_job.m_dRetryCount, 0) + 1;
        long delay = 5L;
        if (retryCount == 3)
        {
            String dOperation = this.m_job.m_dOperation;
            if ((dOperation != null) && dOperation.contains(":"))
            {
                // Keeps the part before any colon and appends ":update", so both "create" and
                // "create:update" become "create:update". The extracted-indexing thread reads the
                // part after the colon, so the next attempt is metadata-only.
                dOperation = dOperation.split(":")[0];
            }
            DataBinder binder = new DataBinder();
            binder.putLocal("dJobID", Long.toString(this.m_job.m_dJobID));
            binder.putLocal("dOperation", dOperation + ":update");
            WorkspaceUtils.execute("UMTIJobOperation", binder);
            Report.trace("multithreadindexer",
                    "Marked as MetadataOnly. MultiThreadIndexerJobID:" + this.m_job.m_dJobID + "; RetryNumber:" + retryCount,
                    null);
        } else if (retryCount == 5)
        {
            // A Dead job gets no markRetry call, so it leaves the retry cycle.
            this.m_monitor.markStateEx(this.m_job.m_dJobID, "Dead", false);
            Report.error("multithreadindexer",
                    "Failed processing indexer job for item "
                            + this.m_job.m_dDocName
                            + " after 5 attempts. Please contact system administrator.",
                    null);
            return;
        }
        
        // The delay is passed in milliseconds, so 5 seconds becomes 5000.
        this.m_monitor.markRetry(this.m_job.m_dJobID, retryCount, delay * 1000);
    }
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
