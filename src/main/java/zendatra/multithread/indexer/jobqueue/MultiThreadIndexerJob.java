/*
 * Holds one indexer job row as plain public fields. The poller builds one from each enqueued row
 * and hands it to the monitor, and the state threads read it to decide what to do. Every field
 * except the job id stays a string as read from the row, so any parsing, such as of the retry
 * count, is left to the code that reads it.
 */
package zendatra.multithread.indexer.jobqueue;

public class MultiThreadIndexerJob
{
    public long m_dJobID;
    
    public String m_dID;
    
    public String m_dDocName;
    
    public String m_dRetryCount;
    
    public String m_dCollectionID;
    
    public String m_dOperation;
    
    public String m_dState;
    
    public MultiThreadIndexerJob()
    {
    }
    
    public MultiThreadIndexerJob(long dJobID, String dID, String dDocName,
            String dRetryCount, String dCollectionID, String dOperation,
            String dState)
    {
        this.m_dJobID = dJobID;
        this.m_dID = dID;
        this.m_dDocName = dDocName;
        this.m_dRetryCount = dRetryCount;
        this.m_dCollectionID = dCollectionID;
        this.m_dOperation = dOperation;
        this.m_dState = dState;
    }
    
    /**
     * Copies every field into the given target instead of creating a new object. The target must
     * be non-null, and the strings are shared by reference rather than duplicated.
     */
    public void clone(MultiThreadIndexerJob target)
    {
        target.m_dJobID = this.m_dJobID;
        target.m_dID = this.m_dID;
        target.m_dDocName = this.m_dDocName;
        target.m_dRetryCount = this.m_dRetryCount;
        target.m_dCollectionID = this.m_dCollectionID;
        target.m_dOperation = this.m_dOperation;
        target.m_dState = this.m_dState;
    }
    
    @Override
    public String toString()
    {
        return "MultiThreadIndexerJob [m_dJobID=" + this.m_dJobID + ", m_dID=" + this.m_dID + ", m_dDocName=" + this.m_dDocName + ", m_dRetryCount="
                + this.m_dRetryCount + ", m_dCollectionID=" + this.m_dCollectionID + ", m_dOperation=" + this.m_dOperation + ", m_dState=" + this.m_dState
                + "]";
    }
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
