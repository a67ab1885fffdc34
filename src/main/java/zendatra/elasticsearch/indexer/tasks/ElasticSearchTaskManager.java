/*
 * Drives asynchronous server tasks through the /_tasks REST endpoints. getTaskInfo polls one task
 * and copies its completion, counters, cancel/timeout state and error into an
 * ElasticSearchTaskInfo. waitForTaskCompletion repeats that poll with growing sleeps until the
 * task is finished or the server stops. Between polls it calls checkForAbort, which reads the
 * abort flag on the shared IndexerWorkObject, cancels the task, moves the cached IndexerState to
 * Finished and throws to unwind the caller. A missing task (HTTP 404) counts as finished, whether
 * it arrives as a response status or as a thrown error code.
 */
package zendatra.elasticsearch.indexer.tasks;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.indexer.IndexerState;
import zendatra.indexer.IndexerWorkObject;

import java.util.Date;

import javax.json.JsonObject;
import javax.json.JsonValue;

public class ElasticSearchTaskManager
{

	/**
	 * Prepare task object to use during the async elasticsearch operation.
	 * 
	 * @param name
	 * @param id
	 * @return
	 */
	public ElasticSearchTaskInfo prepareTask(String name, String id)
	{
		ElasticSearchTaskInfo taskInfo = new ElasticSearchTaskInfo(name, id);
		return taskInfo;
	}

	/**
	 * Wait for task completion.
	 * 
	 * @param task
	 * @param data
	 * @return
	 * @throws ServiceException
	 */
	public ElasticSearchTaskInfo waitForTaskCompletion(ElasticSearchTaskInfo task, IndexerWorkObject data)
			throws ServiceException
	{
		// Counts completed sleep rounds and drives the backoff below.
		int waitCount = 0;
		// Polls once before the loop, so a task that has already finished skips waiting entirely.
		getTaskInfo(task);
		//Check each task till it is finished.
		//if there is an update to the data of isAbort then cancel that task.
		while (!task.isFinished() && !SystemUtils.m_isServerStopped)
		{
			//Check for cancel
			if (data != null)
			{
				// Abort is checked before each sleep. A successful cancel throws out of this loop.
				// A failed cancel request returns quietly, so polling goes on and the cancel is
				// tried again next round. With null data an abort is never checked.
				checkForAbort(task, data);
			}
			try
			{
				//Wait for some time before checking the status again.
				waitCount++;
				// The wait grows by 5 seconds per round and caps at 30 seconds. Rounds 1 to 5 wait
				// 5000, 10000, 15000, 20000 and 25000 ms. Round 6 computes 30000, which is not
				// below 30000, so it and every later round wait 30000 ms.
				long sleeptTime = 5000 * waitCount < 30000 ? 5000 * waitCount : 30000L;
				SystemUtils.sleep(sleeptTime);
				if(SystemUtils.m_verbose)
				{
					Report.trace("elasticsearchtask",  "TaskCompletion wait count<" + waitCount + "> for : " + task.toString(), null);
				}
			}
			catch (Throwable ignore)
			{
				// Any Throwable from the sleep or the trace is only logged. The loop still polls
				// afterwards, so a failed sleep shortens that round instead of ending the wait.
				Report.trace("elasticsearchtask", 
						" Error while waiting for task completion. We wait for the task " + task.getName()
								+ " to complete. Error -> " + ignore.getMessage(), null);
			}
			// This poll updates isFinished for the loop test. A ServiceException from it, other
			// than a 404, leaves the method.
			getTaskInfo(task);
		}
		// Returns the same object that was passed in. If the server stopped, isFinished may still
		// be false here.
		return task;
	}

	/**
	 * Cancel a task
	 * 
	 * @param taskId
	 * @throws ServiceException
	 */
	public void cancelTask(String taskId) throws ServiceException
	{
		Report.trace("elasticsearchtask",  "Cancelling Task : " + taskId, null);
		try
		{
			// Same cancel request as checkForAbort, but it leaves the indexer state alone. A
			// failure is rethrown with the task id in the message.
			ElasticSearchRequest request = new ElasticSearchRequest("POST", "/_tasks/" + taskId + "/_cancel");
			ElasticSearchConnectionClient.performRequest(request);
		}
		catch (ServiceException e)
		{
			throw new ServiceException(LocaleUtils
					.encodeMessage("csIndexerElasticSearchCanNotCancelTask", e.getLocalizedMessage(), taskId));
		}
	}

	/**
	 * Get Task Information from the server.
	 * 
	 * @param name
	 * @param id
	 * @return
	 * @throws ServiceException
	 */
	public ElasticSearchTaskInfo getTaskInfo(String name, String id) throws ServiceException
	{
		Report.trace("elasticsearchtask",  "Getting Task Info : " + id, null);
		// A fresh object starts with zero counters and false flags, so only values present in this
		// single poll are filled.
		ElasticSearchTaskInfo task = prepareTask(name, id);
		getTaskInfo(task);
		return task;
	}
	
	/**
	 * Get Task Information from the server.
	 * 
	 * @param task
	 * @throws ServiceException
	 */
	public void getTaskInfo(ElasticSearchTaskInfo task) throws ServiceException
	{
		Report.trace("elasticsearchtask",  "Getting Task Info : " + task.toString(), null);
		try
		{
			ElasticSearchRequest request = new ElasticSearchRequest("GET", "/_tasks/" + task.getId());
			ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);

			// A 404 returned as a status ends the poll without reading a body. All fields other
			// than isFinished keep their previous values.
			if (response.getStatus() == 404)
			{
				task.setFinished(true);
				Report.trace("elasticsearchtask", "Task does not exist. It might have got completed : " + task.getFullDetails(), null);
				return;
			}
			
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			//If the request is completed
			JsonObject responseMap = jsonresponse.getJsonObject("response");
			// The finished flag comes from the top-level completed value, not from the response
			// object.
			task.setFinished(StringUtils.convertToBool(jsonresponse.get("completed").toString(), task.isFinished()));

			
			// Fetch Details of the task
			JsonObject taskMap = jsonresponse.getJsonObject("task");
			task.setDescription(taskMap.getJsonString("description").getString());
			task.setCancellable(StringUtils.convertToBool(taskMap.get("cancellable").toString(), task.isCancellable()));
			if (responseMap != null)
			{
				if (responseMap.get("canceled") != null)
				{
					String canceledReason = responseMap.getJsonString("canceled").getString();
					// Only this exact reason, ignoring case, marks the task cancelled. Any other
					// canceled text leaves the flag unchanged.
					if ("by user request".equalsIgnoreCase(canceledReason))
					{
						task.setCancelled(true);
					}
				}

				// Check count
				if(responseMap.getJsonNumber("total") != null)
				{
					task.setTotalDocs(responseMap.getJsonNumber("total").intValue());
				}
				if(responseMap.getJsonNumber("created") != null)
				{
					task.setCreatedDocs(responseMap.getJsonNumber("created").intValue());
				}
				if(responseMap.getJsonNumber("updated") != null)
				{
					task.setUpdatedDocs(responseMap.getJsonNumber("updated").intValue());
				}
				if(responseMap.getJsonNumber("deleted") != null)
				{
					task.setDeletedDocs(responseMap.getJsonNumber("deleted").intValue());
				}
				if(responseMap.getJsonNumber("version_conflicts") != null)
				{
					task.setVersionConflicts(responseMap.getJsonNumber("version_conflicts").intValue());
				}
				if(responseMap.getJsonNumber("noops") != null)
				{
					task.setNoops(responseMap.getJsonNumber("noops").intValue());
				}
				
				if(responseMap.get("timed_out") != null)
				{
					task.setTimedOut(StringUtils.convertToBool(responseMap.get("timed_out").toString(), task.isTimedOut()));
				}
			}

			// The error object sits at the top level, beside task and response, and is read even
			// when response is absent.
			JsonObject errorMap = jsonresponse.getJsonObject("error");
			if (errorMap != null && !errorMap.isEmpty())
			{
				task.setHasError(true);
				task.setErrMsg(errorMap.get("reason").toString());
			}
		}
		catch (ServiceException e)
		{
			if (Report.m_verbose)
			{
				Report.trace("elasticsearchtask", "Get Task Request Status -> " + e.m_errorCode, null);
			}

			// Covers a 404 that arrives as an exception's error code rather than as a response
			// status. Either way the task is marked finished.
			if (e.m_errorCode == 404)
			{
				//Task does not exist anymore. So we can say that the task is completed
				task.setFinished(true);
				Report.trace("elasticsearchtask", "Task does not exist. It might have got completed : " + task.getFullDetails(), null);
				return;
			}
			
			// Any other failure is rewrapped with the task id. waitForTaskCompletion lets it
			// propagate, which ends the wait.
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotGetTaskInfo", e.getLocalizedMessage(), task.getId()));
		}
	}

	/*
	 * If an abort was requested and the task can be cancelled, cancels the
	 * task, moves the indexer to the finished state and throws to stop the work.
	 */
	public synchronized void checkForAbort(ElasticSearchTaskInfo task, IndexerWorkObject data) throws ServiceException
	{
		if (Report.m_verbose)
		{
			Report.trace("elasticsearchtask", "Is Abort -> " + data.m_isAbort + "; Is Task Cancellable -> " + task.isCancellable(),
					null);
		}
		// Both conditions are required. An abort on a non-cancellable task is ignored, and the
		// caller keeps polling.
		if (data.m_isAbort && task.isCancellable())
		{
			//Cancel operation
			try
			{
				Report.trace("elasticsearchtask",  "Cancelling Task : " + task.getDescription(), null);
				ElasticSearchRequest request = new ElasticSearchRequest("POST",
						"/_tasks/" + task.getId() + "/_cancel");
				ElasticSearchConnectionClient.performRequest(request);
				
			}
			catch (ServiceException e)
			{
				// A failed cancel is logged and returns without changing indexer state or
				// throwing.
				Report.error("elasticsearchtask", "Error while cancelling task " + task.getName(), null);
				return;
			}

			// The indexer state is taken from the work object's cache under the key IndexerState.
			IndexerState indexerState = (IndexerState) data
					.getCachedObject("IndexerState");
			Exception exception = null;
			try
			{
				// Rebuild flags are cleared only for a rebuild. A DataException is held rather
				// than thrown, so the state transition still runs.
				if(indexerState.isRebuild())
				{
					data.clearRebuildFlags();
				}
			}
			catch (DataException e)
			{
				exception = e;
			}

			// Update the state
			indexerState.doStateTransition("Finished");
			// The transition to Finished has already happened before either throw, so the indexer
			// ends finished even when the cleanup failed.
			if (exception != null)
			{
				throw new ServiceException("!csIndexerCancelCleanupError",
						exception);
			}

			// A successful cancel still throws, with a message carrying the current date, so the
			// waiting caller and its work unwind.
			String msg = LocaleUtils.encodeMessage(
					"csIndexerCancelled", null, new Date());
			throw new ServiceException(-65, msg);
		}
	}

	/**
	 * Returns the same fixed release-info string whatever arg is.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	}

}
