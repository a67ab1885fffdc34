/*
 * Runs one migration batch as a pool task: it turns the batch's database rows into ingest maps,
 * sends them to the search engine in one bulk request, and then records the outcome. The static
 * helpers build the fixed-size pool, let a producer throttle itself by checking the queue length,
 * and shut the pool down. Each task works on the workspace and binder it was given. Audit rows
 * parsed from the bulk response are added to that binder before the run history is prepared from
 * it, and releasing the workspace connection is the last step of the task.
 */
package zendatra.elasticsearch.ingestor;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.shared.SharedObjects;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ElasticSearchIngestorThread implements Runnable
{
	/** The workspace object to query the DB with. */
	private Workspace m_ws;

	/** The binder used to get various values to create the batches. */
	private DataBinder m_batchBinder;

	/** Flag indicating whether it is an incremental migration or a full migration. */
	private boolean m_incrementalMigration = false;

	/**
	 * Keeps references to the workspace and binder, not copies; run() later adds a result set to
	 * this binder and releases this workspace's connection.
	 */
	public ElasticSearchIngestorThread(Workspace ws, DataBinder batchBinder, boolean isIncrementalMigration) {
		this.m_ws = ws;
		this.m_batchBinder = batchBinder;
		this.m_incrementalMigration = isIncrementalMigration;
	}

	@SuppressWarnings("rawtypes")
	public static ThreadPoolExecutor getThreadExecutor() {
		// Core and maximum sizes are both threadCount (default 10), so the pool never grows past
		// it, and the 5-second keep-alive never applies because no threads exist above core size.
		int threadCount = SharedObjects.getEnvironmentInt("ElasticSearchMigrationThreadCount", ElasticSearchIngestorUtils.MIGRATION_THREAD_POOL_COUNT);
		@SuppressWarnings("unchecked")
		ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(threadCount, threadCount, 5, TimeUnit.SECONDS, new LinkedBlockingQueue());
		return threadExecutor;
	}

	/**
	 * Checks if the queue for the ThreadExecutor is full; waits one second before reporting a full queue.
	 */
	public static boolean isThreadExecutorQueueFull(ThreadPoolExecutor threadExecutor) throws ServiceException {
		// The threshold of 10 is fixed and does not depend on the pool size. For example, with 12
		// pending tasks the call sleeps one second and returns true, so a caller looping on it
		// pauses once per full check.
		if (threadExecutor.getQueue().size() >= 10) {
			try {
				Thread.sleep(1000);
				return true;
			} catch (InterruptedException ie) {
				Report.trace("elasticsearch", "Exception in ThreadExecutor isThreadExecutorQueueFull().", ie);
				throw new ServiceException(ie);
			}
		} else {
			return false;
		}
	}

	/**
	 * Shuts down the executor and, if a positive timeout is given, waits for its termination.
	 */
	public static void threadExecutorShutdown(ThreadPoolExecutor threadExecutor, int timeOut, TimeUnit unit, boolean shutdownNow) throws ServiceException {
		try {
			// shutdown lets queued tasks finish, while shutdownNow interrupts running tasks and
			// drops queued ones.
			if (!shutdownNow) {
				threadExecutor.shutdown();
			} else {
				threadExecutor.shutdownNow();
			}

			// With a timeOut of 0 or less this returns at once without waiting. Otherwise it
			// returns whether or not termination finished within the timeout.
			if (timeOut > 0) {
				threadExecutor.awaitTermination(timeOut, unit);
			}
		} catch (InterruptedException ie) {
			Report.trace("elasticsearch", "Exception in ThreadExecutor awaitTermination().", ie);
			throw new ServiceException(ie);
		}
	}

	@Override
    public void run() {
		List<Map<String, String>> ingestDataList = null;
		Map<String, Object> responseParams = null;
		try {
			ingestDataList = ElasticSearchIngestorUtils.convertResultSetToIngestDataList(m_ws, m_batchBinder);
			// An empty batch returns before any bulk request. The finally block still runs, but
			// with no response it only prepares and executes the run history.
			if (ingestDataList == null || ingestDataList.isEmpty()) {
				return;
			}

			String actionType =  this.m_batchBinder.getLocal("actionType");
	    	StringBuilder jsonIngestData = ElasticSearchUtils.convertBulkIngestDataToJsonString(m_incrementalMigration, ingestDataList, actionType);
	    	responseParams = ElasticSearchUtils.doBulkIngest(jsonIngestData);
		} catch (Exception ex) {
			Report.trace("elasticsearch", "Exception in bulk ingestor thread execution.", ex);
			ex.printStackTrace();
		} finally {
			try {
				Set<String> migratedDocNames = new HashSet<>();
				if (responseParams != null && !responseParams.isEmpty()) {
					ResultSet historyRS = ElasticSearchIngestorUtils.parseESResponseForAudit(responseParams);
					// Rows are walked from the first. A row adds its dDocName to the set only when
					// dMigratedToES converts to true, with false as the default.
					historyRS.first();

					while (historyRS.isRowPresent()) {
						if (StringUtils.convertToBool(historyRS.getStringValueByName("dMigratedToES"), false)) {
							migratedDocNames.add(historyRS.getStringValueByName("dDocName"));
						}

						historyRS.next();
					}

					this.m_batchBinder.addResultSet("MigrationBatchSet", historyRS);
				}

				// Only items the response marked as migrated are updated. Ingest maps are matched
				// by dDocName, and each match queues one UrevClassIndexedID entry carrying its
				// dRevClassID and dID.
				if (SharedObjects.getEnvValueAsBoolean("ElasticSearchMigration_UpdateIndexedIDs", true) && !migratedDocNames.isEmpty()) {
						  for (Map<String, String> dataMap : ingestDataList) {
							  String dDocName = dataMap.get("dDocName");
							  if (migratedDocNames.contains(dDocName)) {
								  DataBinder revClassUpdateBinder = new DataBinder();
								  revClassUpdateBinder.putLocal("dRevClassID", dataMap.get("dRevClassID"));
								  revClassUpdateBinder.putLocal("dID", dataMap.get("dID"));
								  m_ws.addBatch("UrevClassIndexedID", revClassUpdateBinder);
							  }
						  }

						  Report.trace("elasticsearch", "Updating RevClasses dIndexedID references for migrated content items", null);
						  this.m_ws.executeBatch();
				}

				Report.trace("elasticsearch", "Updating the batch's migration run history for auditing", null);
				// The history is prepared from the same binder, which holds MigrationBatchSet
				// whenever a response was parsed.
				ElasticSearchIngestorImplementor.prepareBatchMigrationRunHistory(m_ws, this.m_batchBinder, false);
				this.m_ws.executeBatch();
			} catch (Exception e) {
				Report.trace("elasticsearch", "Exception in bulk ingestor thread auditing history/status.", e);
				e.printStackTrace();
			} finally {
				// Released even when an exception earlier in this block is traced and not
				// rethrown.
				this.m_ws.releaseConnection();
			}
		}
	}

	/**
	 * Returns the same fixed string whatever the argument.
	 */
	public static Object idcVersionInfo(Object obj){
	    return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	  }
}
