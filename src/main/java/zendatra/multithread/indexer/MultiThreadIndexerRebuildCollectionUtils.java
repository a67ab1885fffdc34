/*
 * Runs as a server thread that rebuilds the search collection into the spare collection id (ots1
 * or ots2, whichever is not current) while normal indexing goes on. doAction first queues a base
 * job with no document, then repeatedly checks the jobs table: while jobs for the spare collection
 * remain it sleeps, and once none remain it copies content history written since the last pass
 * into new jobs for the spare collection. When a history pass finds nothing and no jobs remain, it
 * switches the collection id and removes the active-rebuild rows. A timer update thread runs for
 * the whole rebuild and is interrupted at the end.
 */
package zendatra.multithread.indexer;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcThread;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * Rebuilds the search collection into the temporary collection id from base jobs and history,
 * then switches to that collection id.
 */
public class MultiThreadIndexerRebuildCollectionUtils extends IdcThread
{
	/**
	 * Upper bound on history rows copied per query; larger histories are read in several pages.
	 */
	private static final int MAX_HISTORY_BATCH_SIZE = 10000;
	private static final int FINISH_CHECK_WAIT_TIME = 5000;

	private static int m_batchSize = MAX_HISTORY_BATCH_SIZE;
	/**
	 * Milliseconds between completion checks; static, so the constructor's setting applies to
	 * every instance.
	 */
	private static int m_checkWait = FINISH_CHECK_WAIT_TIME;

	public MultiThreadIndexerRebuildCollectionUtils() throws ServiceException, DataException
	{
		// MTIRebuildCheckWaitTime overrides the default wait of 5000 ms.
		m_checkWait = SharedObjects.getEnvironmentInt("MTIRebuildCheckWaitTime", m_checkWait);
		setName("MTOTSRebuildCollection");
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Initiated rebuild collection thread.", null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see zendatra.server.IdcThread#doAction()
	 */
	public int doAction()
	{
		boolean isSkip = true;
		try
		{
			// If the status check throws, isSkip stays true and no rebuild runs.
			isSkip = MultiThreadIndexerTimerUpdateThread.isSkipRebuild();
		} catch (Throwable t)
		{
			Report.error("multithreadindexer", "Error checking Rebuild Status ", t);
		}
		// Returns without starting the timer thread or touching the jobs table.
		if (isSkip)
		{
			Report.trace("multithreadindexer", "No rebuild is happening ", null);
			// Releaser the connections and return.
			MultiThreadIndexerWorkspaceUtils.releaseConnections();
			return 2;
		}
		// start the timer update thread for the duration of the rebuild.
		MultiThreadIndexerTimerUpdateThread timerThread = new MultiThreadIndexerTimerUpdateThread();
		timerThread.start();
		try
		{
			PluginFilters.filter("mtiPreRebuildCollection", MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), null, new ExecutionContextAdaptor());
			Report.trace("multithreadindexer", "Search collection rebuild has started!", null);

			// The first history pass copies the whole history.
			Date startHistoryDate = new Date(0);
			String option = "normal";
			// put the jobs with null docid and docname into Job table
			putBaseJobs();
			// Each pass gets one of three answers from isFinish: wait (sleep and check again),
			// history (copy new history into jobs), or break (leave the loop and switch
			// collections).
			while (true)
			{
				String ret = isFinish(option);
				if ("history".equals(ret))
				{
					Date nextStart = new Date();
					// The next window starts when this pass started, not when it ended, so history
					// written during processing is picked up on the next pass.
					boolean isEmpty = processHistory(startHistoryDate);
					startHistoryDate = nextStart;
					// Once a history pass finds nothing, option stays historyEmpty, and the next
					// isFinish with no jobs left ends the loop.
					if (isEmpty)
					{
						option = "historyEmpty";
						if (SystemUtils.m_verbose)
						{
							Report.trace("multithreadindexer", "History is Empty.", null);
						}
						// Skips the sleep so the finish check runs again at once.
						continue;
					}
				} else if ("wait".equals(ret))
				{
				} else if ("break".equals(ret))
				{
					break;
				}
				// Releaser the connections.
				MultiThreadIndexerWorkspaceUtils.releaseConnections();
				// wait for the indexer to catch up.
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "Collection Rebuild Thread waits for " + FINISH_CHECK_WAIT_TIME / 1000
							+ " second to have indexer process jobs.", null);
				}
				// Connections are released before sleeping so they are not held for the whole
				// wait.
				Thread.sleep(m_checkWait);
			}

			// Reached only through break, so any exception in the loop skips the collection
			// switch.
			flipCollectionId();
			Report.trace("multithreadindexer", "Search collection rebuild has finished ", null);
		} catch (Throwable t)
		{
			Report.error("multithreadindexer", "Search collection rebuild Failed!", t);
		} finally
		{
			// Runs on success and on failure: stops the timer thread and deletes the
			// active-rebuild rows, so the next run's skip check sees no rebuild in progress.
			timerThread.interrupt();
			try
			{
				WorkspaceUtils.execute("DMultiThreadIndexerActiveRebuild", null);
			} catch (Throwable t)
			{
				Report.error("multithreadindexer", "Failed to remove active rebuild jobs.", t);
			} finally
			{
				MultiThreadIndexerWorkspaceUtils.releaseConnections();
			}
		} // finally
		return 2;
	}

	private boolean processHistory(Date startHistoryDate) throws DataException, ServiceException
	{
		// get the history and create collection and jobs
		String lastProcessedDate = LocaleUtils.formatODBC(startHistoryDate);
		// ans is history and we get those with actiondate greater than lastProcessedDate..
		DataResultSet history = selectHistory(lastProcessedDate);

		// Returning true tells doAction that no history is left to copy.
		if (history == null || history.isEmpty())
		{
			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", "No history.", null);
			}
			return true;
		}

		// Pages through history by date: each page starts after the last dActionDate of the
		// previous page, until a query returns no rows.
		while (!history.isEmpty())
		{
			// put into job table and check the collection id
			lastProcessedDate = insertHistory(history);
			// will be empty if no more results to come from the select query.
			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", "Inserted history. lastProcessedDate=" + lastProcessedDate, null);
			}
			history = selectHistory(lastProcessedDate);
		} // history

		return false;
	}

	private String insertHistory(DataResultSet history) throws DataException, ServiceException
	{
		String lastDateStr = "";
		// A full page may end partway through rows sharing one dActionDate; those rows are left
		// for the next page, which starts after the date of the last row copied here.
		String stopDateStr = null;
		history.last();
		if (history.isRowPresent())
		{
			String endDateStr = history.getStringValueByName("dActionDate");
			int numRows = 0;
			boolean hasEarlierDate = false;
			for (history.first(); history.isRowPresent(); history.next())
			{
				numRows++;
				if (endDateStr != null && !endDateStr.equals(history.getStringValueByName("dActionDate")))
				{
					hasEarlierDate = true;
				}
			}
			if (numRows >= m_batchSize && hasEarlierDate)
			{
				stopDateStr = endDateStr;
			}
		}
		// Turns each history row into one job for the spare collection; the job id comes from the
		// MultiThreadIndexerJobID counter.
		for (history.first(); history.isRowPresent(); history.next())
		{
			String actionDate = history.getStringValueByName("dActionDate");
			if (stopDateStr != null && stopDateStr.equals(actionDate))
			{
				break;
			}
			lastDateStr = actionDate;
			// dID=Status ID.
			String dID = history.getStringValueByName("dID");
			String dDocName = history.getStringValueByName("dDocName");
			String dAction = history.getStringValueByName("dAction");
			// Several action spellings map to one of create, delete, update or expire; any other
			// action leaves jobAction null.
			String jobAction = null;
			// action
			if ("create".equalsIgnoreCase(dAction) || "newRevision".equalsIgnoreCase(dAction) || "checkin".equalsIgnoreCase(dAction)
					|| "Checkin Document".equalsIgnoreCase(dAction))
			{
				jobAction = "create";
			} else if ("delete".equalsIgnoreCase(dAction) || "Delete Document".equalsIgnoreCase(dAction) || "Delete Revision".equalsIgnoreCase(dAction))
			{
				jobAction = "delete";
			} else if ("update".equalsIgnoreCase(dAction) || "Update Document".equalsIgnoreCase(dAction))
			{
				jobAction = "update";
			} else if ("Expiration".equalsIgnoreCase(dAction) || "expire".equalsIgnoreCase(dAction))
			{
				jobAction = "expire";
			}
			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", "Processing history for dDocName: " + dDocName + " , action: " + dAction + " , dID: " + dID, null);
			}
			boolean excludeItem = false;
			try
			{
				// check for configuration item
				DataBinder bd = new DataBinder();
				bd.putLocal("fItemType", "file");
				// A nonzero result from the isContinueIndexing filter sets excludeItem, and the
				// row is then skipped, not inserted.
				if (PluginFilters.filter("isContinueIndexing", null, bd, new ExecutionContextAdaptor()) != 0)
				{
					if (SystemUtils.m_verbose)
					{
						Report.trace("multithreadindexer", "dDocName:" + dDocName + " has been excluded from indexing.", null);
					}
					excludeItem = true;
				}
			} catch (Throwable t)
			{
				Report.trace("multithreadindexer", null, t);
			}

			// If matches config exclude item from List
			if (!excludeItem)
			{
				// increment sequence and get job id
				BigInteger nextID = IdcCounterUtils.nextBigIntValue(MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), "MultiThreadIndexerJobID");
				// Every job carries the status dID, the document name, the current time as its
				// start date and the operation.
				DataBinder binder = new DataBinder();
				binder.putLocal("dJobID", nextID.toString()); // record ID Job
				binder.putLocal("dID", dID); // StatusID
				binder.putLocal("dDocName", dDocName); // DocName
				// start extracting date
				Date date = new Date();
				String dStartDate = LocaleUtils.formatODBC(date);
				binder.putLocal("dStartDate", dStartDate); // start extracting date
				// non-empty dCollectionID -- used to retrieve the specific collection to index the document.
				String collId = getTemporaryCollectionId();
				// A non-empty collection id makes workers index the document into the spare
				// collection, not the current one.
				binder.putLocal("dCollectionID", collId); // CollectionID
				binder.putLocal("dOperation", jobAction); // operation

				// execute insert query in default db.
				MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace().execute("IMultiThreadIndexerJob", binder);
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "Inserted job:" + jobAction + ", dDocName:" + dDocName, null);
				}
			}
		}

		// Unless rows were held back, the last row's dActionDate becomes the lower bound for the
		// next selectHistory call.
		if (stopDateStr == null)
		{
			history.last();
			if (history.isRowPresent())
			{
				lastDateStr = history.getStringValueByName("dActionDate");
			}
		}

		// Notify the indexer about new rows in its queue.
		MultiThreadIndexerMonitor monitor = (MultiThreadIndexerMonitor) SharedObjects.getObject("globalObjects", "MultiThreadIndexerMonitorObject");
		// One wake-up per page, not per row, after all of the page's jobs are inserted.
		if (monitor != null)
		{
			monitor.wakeUpIndexerThreads();
		} else
		{
			// indexer monitor cannot be created.
			Report.trace("multithreadindexer",
					"Indexer initialization was not successful during " + "server start. Please refer to content server log.", null);
		}
		return lastDateStr;
	}

	private DataResultSet selectHistory(String lastProcessedDate) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dActionDate", lastProcessedDate);
		ResultSet rset = WorkspaceUtils.createResultSet("QMTIHistory", binder);
		DataResultSet drset = new DataResultSet();
		// Copies at most m_batchSize rows, e.g. 10000, so one call never loads more than one page.
		drset.copy(rset, m_batchSize);
		return drset;
	}

	private String isFinish(String option) throws DataException, ServiceException
	{
		// Starts as wait, which is also the answer whenever jobs for the spare collection still
		// exist.
		String ret = "wait";
		boolean hasRebuildJobs = false;
		DataBinder binder = new DataBinder();
		binder.putLocal("dCollectionID", getTemporaryCollectionId());
		binder.putLocal("dStartDate", LocaleUtils.formatODBC(new Date()));
		// Check it out.
		ResultSet rset = WorkspaceUtils.createResultSet("QMultiThreadIndexerJobsCountByCollID", binder);
		// The first column of the count query is the number of jobs for the spare collection; a
		// non-numeric value counts as 0.
		if (rset != null)
		{
			// Get the total # of indexer jobs.
			int count = NumberUtils.parseInteger(rset.getStringValue(0), 0);
			if (count != 0)
			{
				hasRebuildJobs = true;
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "There are Rebuild Jobs in MultiThreadIndexerJobs table. ", null);
				}
				ExecutionContext cxt = new ExecutionContextAdaptor();
				// Provide Filter to indicate if there are rebuild collection jobs in
				// MultiThreadIndexerJobs table.
				// This allows the component to override the wait behavior.
				if (PluginFilters.filter("rebuildCollectionJobsExist", null, binder, cxt) == 1)
				{
					// A filter result of 1 returns at once; otherwise the method still ends with
					// wait, because jobs remain.
					return ret;
				}
			}

		}

		// No jobs remain, so the answer depends on whether the last history pass was empty.
		if (!hasRebuildJobs)
		{
			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", "No Rebuild Jobs in MultiThreadIndexerJobs table.", null);
			}
			// check history was empty or not.
			if ("historyEmpty".equals(option))
			{
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "HistoryEmpty - Break.", null);
				}
				// Ends the rebuild only after both the jobs table and the latest history window
				// are empty.
				ret = "break";
			} else if ("normal".equals(option))
			{
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "Normal - History.", null);
				}
				// Jobs are drained but history may have grown meanwhile, so another history pass
				// runs.
				ret = "history";
			}
		}
		return ret;
	}

	private void putBaseJobs() throws ServiceException, DataException, ParseException
	{
		// find the next job id as "long".
		long nextID = IdcCounterUtils.nextValue(MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), "MultiThreadIndexerJobID");
		// The base job has empty dID, dDocName and dOperation, so it names no document, only the
		// spare collection.
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobID", Long.toString(nextID)); // jobID
		binder.putLocal("dID", ""); // StatusID
		binder.putLocal("dDocName", ""); // DocName
		// start extracting date.
		Date date = new Date();
		String dStartDate = LocaleUtils.formatODBC(date);
		binder.putLocal("dStartDate", dStartDate);
		// non-empty dCollectionID -- used to retrieve the specific collection to index the document.
		String collId = getTemporaryCollectionId();
		binder.putLocal("dCollectionID", collId); // CollectionID
		binder.putLocal("dOperation", ""); // operation
		// Execute in database directly.
		WorkspaceUtils.execute("IMultiThreadIndexerJob", binder);
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Notify All NewExtracting state handlers using SubjectManager.", null);
		}
		// Notify the indexer about new rows in its queue.
		MultiThreadIndexerMonitor monitor = (MultiThreadIndexerMonitor) SharedObjects.getObject("globalObjects", "MultiThreadIndexerMonitorObject");
		// Wakes NewExtracting handlers so the base job is picked up without waiting for the
		// poller.
		if (monitor != null)
		{
			monitor.wakeUpIndexerThreads();
		} else
		{
			// indexer monitor cannot be created.
			Report.trace("multithreadindexer", "Indexer initialization was not successful.", null);
		}

	} // putBaseJobs

	public static String getTemporaryCollectionId() throws ServiceException, DataException
	{
		String collId = MultiThreadIndexerCacheUtils.getCollectionId();
		// The spare id is derived fresh on each call: a current id of ots1, in any letter case,
		// gives ots2, and any other value gives ots1, so it stays the same throughout a rebuild.
		if (collId.equalsIgnoreCase("ots1"))
		{
			collId = "ots2";
		} else
		{
			collId = "ots1";
		}
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Temporary collection id = " + collId, null);
		}
		return collId;
	} // getTemporaryCollectionId

	private void setCollectionId(String collID) throws ServiceException, DataException
	{
		String collDir = DirectoryLocator.getAppDataDirectory() + "mticollection/";
		// Creates the mticollection directory under the app data directory if it is not already
		// there.
		FileUtils.checkOrCreateDirectory(collDir, 1);

		DataBinder temp = new DataBinder();
		// This first call passes false and reads the file into temp; its result says whether the
		// file existed.
		boolean exists = ResourceUtils.serializeDataBinder(collDir, "mticollection.hda", temp, false, false);
		DataResultSet drset = null;
		if (exists)
		{
			drset = (DataResultSet) temp.getResultSet("MTICollectionIdMap");
		}

		// With no file or no map table, an empty table with the cache's collection fields is used.
		if (drset == null)
		{
			drset = new DataResultSet(MultiThreadIndexerCacheUtils.m_collectionResultSetFields);
		}
		// Write the collection id map to file.
		temp.addResultSet("MTICollectionIdMap", drset);
		// Writes temp, with the map table, back to mticollection.hda.
		ResourceUtils.serializeDataBinder(collDir, "mticollection.hda", temp, true, true);
		ActiveIndexState.setActiveProperty("ActiveIndex", collID);
		ActiveIndexState.save();
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Put current collection id for = " + collID + ". Wrote Collection Id Map to filesystem.", null);
		}
	} // setCollectionId

	private void flipCollectionId() throws ServiceException, DataException
	{
		// The spare id is read again here, before any switch, so it matches the id the rebuild
		// jobs were tagged with.
		String tempCollId = getTemporaryCollectionId();
		setCollectionId(tempCollId);
	} // flipCollectionId

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	}
}
