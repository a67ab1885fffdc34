/*
 * Gives the NewExtracting state its deleteJob by removing the job's item from its collection
 * through MultiThreadOTSIndexerUtils; true makes the base class mark the job Indexed, false marks
 * it Failed.
 */
package zendatra.multithread.indexer.workers;

import zendatra.multithread.indexer.MultiThreadOTSIndexerUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;

public class MultiThreadOTSNewExtractingStateThread extends MultiThreadIndexerNewExtractingStateThread
{
	public MultiThreadOTSNewExtractingStateThread(MultiThreadIndexerJob job)
	{
		super(job);
	}
	@Override
	public boolean deleteJob()
	{
		return MultiThreadOTSIndexerUtils.deleteById(m_job.m_dID, m_job.m_dDocName, m_job.m_dCollectionID);
	}

    public static Object idcVersionInfo(Object o)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
    }
}
