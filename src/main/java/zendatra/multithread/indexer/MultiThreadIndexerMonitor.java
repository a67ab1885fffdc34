/*
 * Runs the multithreaded indexer's worker side: one fixed-size thread pool per job state, built
 * from the MultiThreadIndexer_StateHandlers table, plus a polling thread that feeds jobs back
 * through submitJob. For each job, submitJob builds a worker of the class configured for the job's
 * state and queues it on that state's pool. The mark* methods write job state, retry and outdated
 * flags to the database, then call scheduleReload so the poller looks for newly eligible jobs.
 * spawnStateHandlerThreads must run first, or no pools or poller exist and submitted jobs are
 * dropped.
 */
package zendatra.multithread.indexer;

import zendatra.common.ClassHelperUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJobPollingThread;
import zendatra.multithread.indexer.workers.MultiThreadIndexerStateThread;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one thread pool per indexer state, takes jobs and records job state changes.
 */
@SuppressWarnings("deprecation")
public class MultiThreadIndexerMonitor
{
	/**
	 * Keyed by state; a state whose thread count is zero or less gets no entry, so jobs in that
	 * state are never executed.
	 */
	private Map<String,ThreadPoolExecutor> m_threadPools = new HashMap<>();
	/**
	 * Caches the worker class per state, so the handler table is looked up and the class loaded
	 * only once per state.
	 */
	private Map<String,Class> m_indexerThreadClasses = new HashMap<>();
	private Map<String,String> m_actionNames = new HashMap<>();
	/**
	 * Effective thread count per state, including zero or negative counts that produced no pool.
	 */
	private Map<String,Integer> m_threadCounts = new HashMap<>();
	/**
	 * Set by spawnStateHandlerThreads; while null, scheduleReload only traces.
	 */
	private MultiThreadIndexerJobPollingThread m_poller;

	public MultiThreadIndexerMonitor() throws ServiceException, DataException
	{
	}

	/**
	 * Checks the config value of thread count and then spawns the threads.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void spawnStateHandlerThreads()
	{
		// Any failure here is only logged, so pools created before the failing row stay registered
		// and later rows are skipped.
		try
		{
			// Poller thread, started once the pools are built.
			m_poller = new MultiThreadIndexerJobPollingThread(this);

			// State Worker threads.
			DataResultSet drset = SharedObjects.getTable("MultiThreadIndexer_StateHandlers");
			// Without the table there are no pools, although the poller is still started.
			if (drset == null)
			{
				String error = LocaleUtils.encodeMessage("csMultiThreadIndexerErrorLoadingHandlersTable", null);
				Report.trace("multithreadindexer", error, null);
				return;
			}

			for (drset.first(); drset.isRowPresent(); drset.next())
			{
				String state = drset.getStringValueByName("state");
				String handler = drset.getStringValueByName("handler");
				String actionName = drset.getStringValueByName("actionName");
				m_actionNames.put(state, actionName);
				// thread count.
				String threadCountConfigStr = "MultiThreadIndexerThreadCount_" + state;
				// An environment setting such as MultiThreadIndexerThreadCount_NewExtracting
				// overrides the table's threadCount column for that state.
				String threadCountStr = SharedObjects.getEnvironmentValue(threadCountConfigStr);
				if (null == threadCountStr || 0 == threadCountStr.length())
				{
					threadCountStr = drset.getStringValueByName("threadCount");
				}
				// Falls back to 1 when the value is missing or not a number, so a row with a blank
				// count still gets one thread.
				int threadCount = NumberUtils.parseInteger(threadCountStr, 1);
				m_threadCounts.put(state, threadCount);
				Report.trace("multithreadindexer", "Spawning thread pool - max " + threadCount + " threads of " + handler, null);
				if (threadCount > 0)
				{
					// Core and maximum sizes are equal and the queue is unbounded, so the pool
					// never grows past threadCount; extra jobs wait in the queue, which
					// getQueueSize reports.
					ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
							new MultiThreadIndexerThreadFactory("MTI_" + state));

					m_threadPools.put(state, executor);
				} // thread count.
			}
		} catch (Throwable t)
		{
			String error = LocaleUtils.encodeMessage("csMultiThreadIndexerErrorCreatingHandlers", null);
			Report.error("multithreadindexer", error, t);
		} finally
		{
			if (m_poller != null)
			{
				m_poller.start();
			}
		}
	}

	/**
	 * Returns 0 for a state without a pool, the same as an empty queue.
	 */
	public int getQueueSize(String state)
	{
		int size = 0;
		ThreadPoolExecutor executor;
		if (m_threadPools != null)
		{
			executor = m_threadPools.get(state);
			if (executor != null)
			{
				if (executor.getQueue() != null)
				{
					size = executor.getQueue().size();
				}
			}
		}

		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Queue size for state " + state + " is " + size, null);
		}

		return size;
	}

	/**
	 * Creates a worker for the job and hands it to the thread pool of the job's state.
	 * 
	 * @param job
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ServiceException
	 * @throws IllegalArgumentException
	 */
	public void submitJob(MultiThreadIndexerJob job) throws IllegalArgumentException, SecurityException, ServiceException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		String state = job.m_dState;
		if (m_threadPools != null)
		{
			ThreadPoolExecutor executor = m_threadPools.get(state);
			// With no pool for the state, the job is silently not run.
			if (executor != null)
			{
				MultiThreadIndexerStateThread thread = createIndexerThread(job);
				// Take the thread and pass it to the Thread Pool Executor for processing.
				executor.execute(thread);
			} // executor
			// queue size.
			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", "Queue size for state " + state + " is " + getQueueSize(state), null);
			}
		} // thread pool
	}

	/**
	 * The worker class must have a public constructor taking a MultiThreadIndexerJob and must
	 * extend MultiThreadIndexerStateThread, or reflection or the cast throws.
	 */
	public MultiThreadIndexerStateThread createIndexerThread(MultiThreadIndexerJob job) throws IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, ServiceException
	{
		@SuppressWarnings("rawtypes")
		Class cl = m_indexerThreadClasses.get(job.m_dState);
		if (cl == null)
		{
			DataResultSet drset = SharedObjects.getTable("MultiThreadIndexer_StateHandlers");
			List list;
			String workerHandler = null;
			if (null != drset)
			{
				// Finds the row whose column 0 matches the job state; column 1 of that row is used
				// as the worker class name.
				list = drset.findRow(0, job.m_dState, 0, 0);
				if (null != list && list.size() > 0)
				{
					workerHandler = (String) list.get(1);
					Report.trace("multithreadindexer", null, "csMultiThreadIndexerUseWorker", new Object[] { workerHandler, job.m_dState });
				}
			} // drset
			// A missing table, no matching row or an empty name all fall back to the base worker
			// class.
			if (null == workerHandler || 0 == workerHandler.length())
			{
				workerHandler = "zendatra.multithread.indexer.workers.MultiThreadIndexerStateThread";
				Report.trace("multithreadindexer", null, "csMultiThreadIndexerNoCustomWorkers", new Object[] { job.m_dState });
			}
			cl = ClassHelperUtils.createClass(workerHandler);
			m_indexerThreadClasses.put(job.m_dState, cl);
		}
		// Construct an object of this class, with the job.
		@SuppressWarnings("unchecked")
		Constructor ctor = cl.getConstructor(MultiThreadIndexerJob.class);
		MultiThreadIndexerStateThread thread = (MultiThreadIndexerStateThread) ctor.newInstance(job);
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Created indexer thread for job " + job, null);
		}
		return thread;
	}

	public void scheduleReload(String state)
	{
		// Reload requests go through the poller, which decides when workers for that state are fed
		// again.
		if (m_poller != null)
		{
			m_poller.scheduleReload(state);
		} else
		{
			Report.trace("multithreadindexer", "Poller is null.", null);
		}
	}

	/**
	 * Returns the live key set of the pool map, not a copy, so it lists only states that have a
	 * pool.
	 */
	public Set<String> getStates()
	{
		Set<String> states = new HashSet<String>();
		if (m_threadPools != null)
		{
			states = m_threadPools.keySet();
		}
		return states;
	}

	public String getActionName(String state)
	{
		String action = m_actionNames.get(state);
		// Blank or missing action names become "unknown" and are logged as errors each time they
		// are asked for.
		if (action == null || action.trim().length() == 0)
		{
			action = "unknown";
			Report.error("multithreadindexer", "State:" + state + " does not have an action name. Check multithreadindexer_tables.idoc file.",
					null);
		}
		return action;
	}

	public int getThreadCount(String state)
	{
		Integer count = m_threadCounts.get(state);
		if (count != null)
		{
			return count.intValue();
		}
		return 0;
	}

	public void markJobsOld(List<String> jobIDsList) throws DataException
	{
		// The list is joined into one string and passed to the update query as dJobIDs.
		String dJobIDs = StringUtils.createStringSimple(jobIDsList);
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobIDs", dJobIDs);
		WorkspaceUtils.execute("UMultiThreadIndexerJobOld", binder);
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Mark job outdated - " + jobIDsList, null);
		}
	}

	public boolean isJobOld(long jobID) throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobID", Long.toString(jobID));
		// Reads the first column of the first row as the job's state; only the exact string OLD
		// counts as old.
		ResultSet rset = WorkspaceUtils.createResultSet("QMultiThreadIndexerJobState", binder);
		// dState
		String state = rset.getStringValue(0);
		// The job is old when its state is OLD.
		boolean ans = "OLD".equals(state);;
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "JobID:" + jobID + " is old? " + ans, null);
		}
		return ans;
	}

	public void wakeUpIndexerThreads()
	{
		// Retries and new rebuild jobs both wait in the NewExtracting state, so only that state's
		// handlers are woken.
		scheduleReload("NewExtracting");
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Filter - notify NewExtracting threads.", null);
		}
	}

	public void markState(long dJobID, String state) throws DataException
	{
		markStateEx(dJobID, state, true);
	}

	public void markStateEx(long dJobID, String state, boolean isNotifyNext) throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobID", Long.toString(dJobID));
		binder.putLocal("dState", state);
		// The database row is written before any notification, so woken handlers see the new
		// state.
		WorkspaceUtils.execute("UMultiThreadIndexerJobState", binder);
		Report.trace("multithreadindexer", "Marked State. MultiThreadIndexerJobID:" + dJobID + "; State:" + state, null);
		// markState always notifies; callers use markStateEx with false to update silently.
		if (isNotifyNext)
		{
			Report.trace("multithreadindexer", "Notify All " + state + " state handlers using SubjectManager.", null);
			scheduleReload(state);
		}
		// The job reached a final state; notify and refresh the docstatechange subject.
		if (state.equals("Indexed") || state.equals("Dead"))
		{
			// Only the final states Indexed and Dead raise the docstatechange subject.
			SubjectManager.notifyChanged("docstatechange");
			SubjectManager.forceRefresh("docstatechange");
		}
	}

	public void markRetry(long jobID, int retryCount, long delay) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobID", Long.toString(jobID));
		binder.putLocal("dRetryCount", Integer.toString(retryCount));
		// Future date for retry.
		Date futureDate = new Date(System.currentTimeMillis() + delay);
		// The retry time is the current time plus delay in milliseconds, e.g. delay 30000 gives a
		// time 30 seconds later, stored in ODBC form.
		String futureTime = LocaleUtils.formatODBC(futureDate);
		binder.putLocal("futureTime", futureTime);
		WorkspaceUtils.execute("UMultiThreadIndexerJobRetry", binder);
		Report.trace("multithreadindexer",
				"Marked Retry. MultiThreadIndexerJobID:" + jobID + "; RetryNumber:" + retryCount + "\n" + "Notify All New state handlers using SubjectManager.",
				null);
		// Wakes NewExtracting handlers so they can pick up the job once its retry time has passed.
		wakeUpIndexerThreads();
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	}
}
