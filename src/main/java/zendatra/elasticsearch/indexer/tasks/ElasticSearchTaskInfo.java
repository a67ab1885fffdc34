/*
 * Holds the state of one asynchronous server task as a mutable bean: its name and id, a
 * description, timing strings, document counters, finish/cancel/timeout/error flags and an error
 * message. The task manager in this package creates it with only a name and id, then fills the
 * other fields through the setters on each status poll. Nothing here talks to the server. toString
 * gives a short name/id/description line for trace messages, while getFullDetails writes out every
 * scalar field. Counters start at zero and flags at false until a poll sets them.
 */
package zendatra.elasticsearch.indexer.tasks;

import zendatra.common.IdcStringBuilder;

public class ElasticSearchTaskInfo
{
	private String id;					//The id property refers to the ID of the task.
	private String name;				//The name property refers to the name of the action that created the task.
	private String description;			//The descriptive property reports the currently running action, like reindex.
	private String startTimeInMillis;	//The start time of the task in milliseconds of epoch.
	private String runningTimeInNanos;	//The currently running time in nanoseconds to maintain accuracy.
	private String timeTook;			//The running time in time_nanos format.
	private boolean cancellable;		//The cancellable field property implies that the task can possibly cancel.
	
	private int updatedDocs;			//The updated property implies the number of records that are already updated.
	private int createdDocs;			//The created property implies the number of newly created records.
	private int deletedDocs;			//The delete property implies the number of records that are deleted.
	private int totalDocs;				//The total property implies the total number of records to process.
	private int batches;				//The batches property implies the number of batches.
	private int versionConflicts;		//The version_conflicts property implies the number of version conflicts.
	private int noops;					//The noops property implies the number of noop results reported.

	private boolean isFinished;			//The finished property will be true, if the Task completed.
	private boolean isCancelled;		//True if the task was canceled by user request.
	private boolean isTimedOut;			//The timed_out property refers to whether the request timed out.
	private boolean hasError;			//The error property in the response provided that the task has failed.
	private String errMsg;				//The reason property in the response provides the reason for the failure.
	
	//Error objects
	private Throwable m_error = null;
	/**
	 * Neither toString nor getFullDetails includes this array or m_error, so they are reached only
	 * through their accessors or, for this field, directly.
	 */
	public String[] failures;			//The failures property refers to an array of objects.
	
	/**
	 * Only name and id come from the caller. The flag and errMsg assignments repeat the Java
	 * defaults, so a new object reads as running, not cancelled, not timed out and error-free
	 * until a poll says otherwise.
	 */
	public ElasticSearchTaskInfo(String name, String id)
	{
		isFinished = false;
		isCancelled = false;
		isTimedOut = false;
		hasError = false;
		errMsg = null;
		
		this.name = name;
		this.id = id;
	}

	//Getters and Setters
	public String getId()
	{
		return id;
	}


	public void setId(String id)
	{
		this.id = id;
	}


	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}


	public String getStartTimeInMillis()
	{
		return startTimeInMillis;
	}


	public void setStartTimeInMillis(String startTimeInMillis)
	{
		this.startTimeInMillis = startTimeInMillis;
	}


	public String getRunningTimeInNanos()
	{
		return runningTimeInNanos;
	}


	public void setRunningTimeInNanos(String runningTimeInNanos)
	{
		this.runningTimeInNanos = runningTimeInNanos;
	}


	public String getTimeTook()
	{
		return timeTook;
	}


	public void setTimeTook(String timeTook)
	{
		this.timeTook = timeTook;
	}


	/**
	 * checkForAbort in the manager sends a cancel request only when this is true. A task whose
	 * last poll reported it not cancellable keeps running even after an abort is requested.
	 */
	public boolean isCancellable()
	{
		return cancellable;
	}


	public void setCancellable(boolean cancellable)
	{
		this.cancellable = cancellable;
	}


	/**
	 * The poller sets each counter only when its key is present in the task's response object. A
	 * poll without the key leaves the value from an earlier poll, or zero on a fresh object.
	 */
	public int getUpdatedDocs()
	{
		return updatedDocs;
	}


	public void setUpdatedDocs(int updatedDocs)
	{
		this.updatedDocs = updatedDocs;
	}


	public int getCreatedDocs()
	{
		return createdDocs;
	}


	public void setCreatedDocs(int createdDocs)
	{
		this.createdDocs = createdDocs;
	}


	public int getDeletedDocs()
	{
		return deletedDocs;
	}


	public void setDeletedDocs(int deletedDocs)
	{
		this.deletedDocs = deletedDocs;
	}


	public int getTotalDocs()
	{
		return totalDocs;
	}


	public void setTotalDocs(int totalDocs)
	{
		this.totalDocs = totalDocs;
	}


	public int getBatches()
	{
		return batches;
	}


	public void setBatches(int batches)
	{
		this.batches = batches;
	}


	public int getVersionConflicts()
	{
		return versionConflicts;
	}


	public void setVersionConflicts(int versionConflicts)
	{
		this.versionConflicts = versionConflicts;
	}


	public int getNoops()
	{
		return noops;
	}


	public void setNoops(int noops)
	{
		this.noops = noops;
	}


	/**
	 * waitForTaskCompletion loops while this is false. It becomes true when a poll reads completed
	 * as true, or when the task lookup returns 404.
	 */
	public boolean isFinished()
	{
		return isFinished;
	}


	public void setFinished(boolean isFinished)
	{
		this.isFinished = isFinished;
	}


	/**
	 * The poller sets this to true only when the canceled reason equals "by user request",
	 * ignoring case, and never sets it back to false.
	 */
	public boolean isCancelled()
	{
		return isCancelled;
	}


	public void setCancelled(boolean isCancelled)
	{
		this.isCancelled = isCancelled;
	}


	public boolean isTimedOut()
	{
		return isTimedOut;
	}


	public void setTimedOut(boolean isTimedOut)
	{
		this.isTimedOut = isTimedOut;
	}


	/**
	 * Set when the poll's error object is present and non-empty. errMsg then holds the raw JSON
	 * text of its reason member, so a string reason keeps its surrounding quotes.
	 */
	public boolean isHasError()
	{
		return hasError;
	}


	public void setHasError(boolean hasError)
	{
		this.hasError = hasError;
	}


	public String getErrMsg()
	{
		return errMsg;
	}


	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}


	public Throwable getM_error()
	{
		return m_error;
	}


	public void setM_error(Throwable m_error)
	{
		this.m_error = m_error;
	}


	public String[] getFailures()
	{
		return failures;
	}


	public void setFailures(String[] failures)
	{
		this.failures = failures;
	}


	/**
	 * Null fields print as "null" through string concatenation, for example "TaskInfo: name
	 * ->reindex;id->null;description->null." with a final period instead of a semicolon.
	 */
	@Override
	public String toString()
	{
		IdcStringBuilder buf = new IdcStringBuilder();
		buf.append("TaskInfo: name ->" + this.name+";");
		buf.append("id->" + this.id+";");
		buf.append("description->" + this.description + ".");
		return buf.toString();
	}
	
	/**
	 * Each field is written as key->value followed by a semicolon. The manager logs this form when
	 * a task lookup finds the task gone, to record the last known counts and flags.
	 */
	public String getFullDetails()
	{
		IdcStringBuilder buf = new IdcStringBuilder();
		buf.append("TaskInfo: name ->" + this.name+";");
		buf.append("id->" + this.id+";");
		buf.append("description->" + this.description+";");
		buf.append("isCancellable->" + this.cancellable+";");
		buf.append("updatedDocs->" + this.updatedDocs+";");
		buf.append("createdDocs->" + this.createdDocs+";");
		buf.append("deletedDocs->" + this.deletedDocs+";");
		buf.append("totalDocs->" + this.totalDocs+";");
		buf.append("versionConflicts->" + this.versionConflicts+";");
		buf.append("noops->" + this.noops+";");
		buf.append("batches->" + this.batches+";");
		buf.append("isFinished->" + this.isFinished+";");
		buf.append("isCancelled->" + this.isCancelled+";");
		buf.append("isTimedOut->" + this.isTimedOut+";");
		buf.append("hasError->" + this.hasError+";");
		buf.append("errMsg->" + this.errMsg+";");
		buf.append("startTimeInMillis->" + this.startTimeInMillis+";");
		buf.append("runningTimeInNanos->" + this.runningTimeInNanos+";");
		buf.append("timeTook->" + this.timeTook+";");
		return buf.toString();
	}

	/**
	 * Returns the same fixed release-info string whatever arg is.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	}
	
	
	
}
