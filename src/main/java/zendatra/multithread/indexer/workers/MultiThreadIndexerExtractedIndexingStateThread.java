/*
 * Base for worker threads that handle jobs in the ExtractedIndexing state. Subclasses supply how
 * an item is indexed and deleted; processJob chooses the indexing mode, calls them, and records
 * the job's next state with the monitor. A thrown error marks the job Failed. A successful run
 * moves it to Indexed, unless indexItem reports the item as deleted and deleteById then fails.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.multithread.indexer.MultiThreadIndexerUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;

public abstract class MultiThreadIndexerExtractedIndexingStateThread
        extends MultiThreadIndexerStateThread
{
    public MultiThreadIndexerExtractedIndexingStateThread(
            MultiThreadIndexerJob job)
    {
        super(job);
        this.m_state = "ExtractedIndexing";
        this.m_action = this.m_monitor.getActionName(this.m_state);
    }
    
    @Override
    public void processJob() throws DataException, ServiceException
    {
        long dJobID = this.m_job.m_dJobID;
        String dID = this.m_job.m_dID;
        String dDocName = this.m_job.m_dDocName;
        String dCollectionID = this.m_job.m_dCollectionID;
        String dOperation = this.m_job.m_dOperation;
        // An operation written as "prefix:op" is reduced to the part after the colon, so
        // "create:update" gives "update"; values without a colon are used as they are.
        if ((dOperation != null) && dOperation.contains(":"))
        {
            dOperation = dOperation.split(":")[1];
        }
        
        boolean isItemDeleted = false;
        
        try
        {
            boolean isMetaOnly = false;
            // Only create and restore index full content. Any other operation, including null, is
            // metadata-only, and so is every operation when metadata-only indexing is set
            // globally.
            if (!"create".equalsIgnoreCase(dOperation)
                    && !"restore".equalsIgnoreCase(dOperation))
            {
                isMetaOnly = true;
            }
            isMetaOnly = isMetaOnly
                    || MultiThreadIndexerUtils.isMetadataOnlyIndexing();
            
            isItemDeleted = indexItem(dJobID, dID, dDocName, dCollectionID,
                    isMetaOnly);
        } catch (Throwable t)
        {
            // markFailed does nothing unless a subclass overrides it. The job is marked Failed and
            // processJob returns without cleaning temp files.
            markFailed(dID, dDocName);
            String messageKey = "!csMultiThreadIndexerFailedToIndexItem";
            Report.error("multithreadindexer", t, messageKey, new Object[0]);
            
            this.m_monitor.markState(dJobID, "Failed");
            return;
        }
        
        String nextState = "Indexed";
        if (isItemDeleted)
        {
            boolean isSuccess = deleteById(dID, dDocName, dCollectionID);
            if (!isSuccess)
            {
                nextState = "Failed";
            }
        }
        this.m_monitor.markState(dJobID, nextState);
        // Temp files for the job are removed only on this success path, and only when OIT text
        // extraction is on.
        if (MultiThreadIndexerUtils.m_isUseOITTextExtraction)
        {
            MultiThreadIndexerUtils.cleanupTempFiles(dJobID);
        }
    }
    
    /**
     * Hook for subclasses; it does nothing by default.
     */
    protected void markFailed(String dID, String dDocName)
    {
    }
    
    /**
     * Returns true when the item should be removed from the index instead, which makes processJob
     * call deleteById.
     */
    public abstract boolean indexItem(long dJobID, String id, String docName, String collectionID,
            boolean isMetadataOnly) throws Throwable;
    
    public abstract boolean deleteById(String dID, String dDocName,
            String activeIndex);
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
