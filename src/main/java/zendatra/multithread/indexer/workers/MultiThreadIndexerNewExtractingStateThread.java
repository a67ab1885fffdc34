/*
 * Moves an indexer job out of the NewExtracting state according to its operation. Delete and
 * expire jobs are removed through the subclass's deleteJob. Create jobs may get text extraction
 * first. Update jobs go to ExtractedIndexing when the item already has a row in the collection's
 * index table, and their job is deleted otherwise. Any throwable during this work marks the job
 * Failed, and every state change goes through the shared monitor that the base class fetches.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.multithread.indexer.MultiThreadIndexerDocInfoNotFoundDuringExtractionException;
import zendatra.multithread.indexer.MultiThreadIndexerUtils;
import zendatra.multithread.indexer.MultiThreadOTSCommonUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;

@SuppressWarnings("unused")
public abstract class MultiThreadIndexerNewExtractingStateThread extends MultiThreadIndexerStateThread
{
	public MultiThreadIndexerNewExtractingStateThread(MultiThreadIndexerJob job)
	{
		super(job);
		// The state name also picks the action name, which the base doAction passes as dLastAction
		// when it looks for other jobs on the same item.
		m_state = "NewExtracting";
		m_action = m_monitor.getActionName(m_state);
	}
	@Override
	public void processJob() throws DataException
	{		
		long dJobID = m_job.m_dJobID;
		String dID = m_job.m_dID;
		String dDocName = m_job.m_dDocName;
		String dRetryCount = m_job.m_dRetryCount;
		String dOperation = m_job.m_dOperation;
		String dCollectionID = m_job.m_dCollectionID;
		// An operation with a prefix keeps only the part after the first colon, so "x:delete"
		// becomes "delete"; without a colon it is used as is.
		if (dOperation != null && dOperation.contains(":")) {
			dOperation = dOperation.split(":")[1];
		}
		try {
			if ("delete".equalsIgnoreCase(dOperation) || "expire".equalsIgnoreCase(dOperation))
			{
				delete();
				return;
			}
			if ("create".equalsIgnoreCase(dOperation))
			{
				boolean isNeedExtraction = MultiThreadIndexerUtils.m_isUseOITTextExtraction;
				// Extraction is skipped once the job has been retried three or more times; a
				// missing or unreadable count is taken as zero.
				int retryCount = NumberUtils.parseInteger(dRetryCount, 0);
				if(retryCount >= 3 || !"create".equalsIgnoreCase(dOperation))
				{
					isNeedExtraction = false;
				}
				if (isNeedExtraction)
				{		
					try{
						MultiThreadIndexerUtils.doExtraction(dJobID, dID);
					}
					catch(MultiThreadIndexerDocInfoNotFoundDuringExtractionException e)
					{
						delete();
						return;
					}
				}
			}else if ("update".equalsIgnoreCase(dOperation)) {
				DataBinder binder = new DataBinder();
				String tableName = MultiThreadOTSCommonUtils.getIndexTableName(m_job.m_dCollectionID);
				binder.putLocal("tableName", tableName);
				binder.putLocal("dDocName", dDocName);
				ResultSet rset = WorkspaceUtils.createResultSet("QMTOTSItemBydDocName", binder);
				// A row for this dDocName in the index table means the item is already indexed, so
				// the job only needs its state changed; so does a create that fell back to a
				// metadata-only update.
				if(rset != null && rset.first() || m_job.m_dOperation.startsWith("create:")) {
					m_monitor.markState(m_job.m_dJobID, "ExtractedIndexing");
					return;
				} else {
					MultiThreadIndexerUtils.deleteJob(m_job.m_dJobID);
					return;
				}
			} else {
				Report.error("multithreadindexer", "An Unknown operation found from an indexer job: "+dOperation, null);
			}			
		}
		catch(java.lang.Throwable t)
		{
			String messageKey = "!csMultiThreadIndexerFailedToExtractFileContent";
			Report.trace("multithreadindexer", t, messageKey, new Object[0]); 
			m_monitor.markState(dJobID, "Failed");
			return;
		}
		m_monitor.markState(dJobID, "ExtractedIndexing");
	}
	/**
	 * Uses the subclass's deleteJob result to choose the state: Indexed on success, Failed
	 * otherwise.
	 */
	private void delete() throws DataException {
		if (deleteJob()) {
			m_monitor.markState(m_job.m_dJobID, "Indexed");
		} else {
			m_monitor.markState(m_job.m_dJobID, "Failed");
		}
	}
	public abstract boolean deleteJob();
	public static Object idcVersionInfo(Object o) {
		return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	}
}
