/*
 * Supplies the delete and index calls for the ExtractedIndexing state by handing them to
 * MultiThreadOTSIndexerUtils.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.multithread.indexer.MultiThreadOTSIndexerUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;

@SuppressWarnings("unused")
public class MultiThreadOTSExtractedIndexingStateThread extends MultiThreadIndexerExtractedIndexingStateThread 
{
	public MultiThreadOTSExtractedIndexingStateThread(MultiThreadIndexerJob job) 
	{
		super(job);
	}

	/**
	 * Deletion by dID, dDocName and collection is done by MultiThreadOTSIndexerUtils, and its
	 * boolean result is returned as is.
	 */
	@Override
	public boolean deleteById(String dID, String dDocName, String dCollectionID)
	{
		return MultiThreadOTSIndexerUtils.deleteById(dID, dDocName, dCollectionID);		
	}
	
	/**
	 * Passes every job field, including isMetaOnly, to MultiThreadOTSIndexerUtils.indexItem and
	 * returns its result unchanged.
	 */
	@Override
	public boolean indexItem(long dJobID, String dID, String dDocName, String dCollectionID, boolean isMetaOnly) throws ServiceException, DataException
	{
		boolean isDeleted = MultiThreadOTSIndexerUtils.indexItem(dJobID, dID, dDocName, dCollectionID, isMetaOnly);
		return isDeleted;
	}

    public static Object idcVersionInfo(Object o)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
    }

}
