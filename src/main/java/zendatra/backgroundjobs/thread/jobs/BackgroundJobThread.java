/*
 * Base class for jobs that run on their own thread and keep their status in the database. run()
 * takes the "system" workspace and loads the status bean or job input by job id when the
 * constructor received null. It then calls initJob, marks the job started, and runs processJob.
 * The start, progress and end writes each succeed only if exactly one job row changes, and failed
 * items gathered through addFailedItem go into the status bean before every progress and end
 * write. Any Throwable that escapes is logged and recorded as FAILED with its message, and the
 * workspace connection is released in finally.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.FailedItem;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;

public abstract class BackgroundJobThread extends Thread
{
  /**
   * run() only checks whether initJob returned CONTINUE; processJob's code is not inspected.
   */
  public static final int CONTINUE = 1;
  public static final int EXIT = 2;
  protected Workspace m_ws = null;
  protected boolean m_isCancelRequested = false;
  protected StatusBean m_statusBean = null;
  /**
   * Created lazily by addFailedItem; null means no item has failed yet.
   */
  private List<FailedItem> m_failedItems = null;

  protected String m_jobJSON = null;
  protected String m_jobId = null;
  protected String m_user = null;

  /**
   * Read once when the class loads, from the BackgroundJobUpdateStatus setting, with 5 as the
   * default.
   */
  protected static final int F_UPDATE_DB_MOD = SharedObjects.getEnvironmentInt("BackgroundJobUpdateStatus",
      5);

  public Integer m_totalItems = null;

  /**
   * jsonRequest and statusBean may be null; run() then loads them from the database by jobId.
   */
  public BackgroundJobThread(String jsonRequest, StatusBean statusBean, String jobId, String user)
  {
    m_jobJSON = jsonRequest;
    m_statusBean = statusBean;
    m_jobId = jobId;
    m_user = user;
  }

  /**
   * A one-time setup method for the background work. If there's initialization work to do, this is
   * where you want to do that. It's called from the thread's run() method.
   *
   * @return An integer flag. If CONTINUE (1), the job is marked as started and processed. If EXIT,
   *         the job is marked as FAILED and ended.
   */
  public abstract int initJob();

  /**
   * Do the actual work for which this job was created. Subclasses must implement this method to
   * actually do the work.
   *
   * @return int code signalling the disposition of job processing
   */
  public abstract int processJob() throws Throwable;

  @Override
  public void run()
  {
    // Saved so that a name set by initJob is undone when the thread finishes.
    String tname = Thread.currentThread().getName();
    m_ws = WorkspaceUtils.getWorkspace("system");
    try
    {
      // if the status bean or the job input is missing, load it from the database
      DataBinder qbndr = new DataBinder();
      qbndr.putLocal("jobId", m_jobId);
      // This stays null when a bean was supplied, so the verbose trace shows null for it.
      String statusBeanJson = null;
      if (m_statusBean == null)
      {
        statusBeanJson = BackgroundJobUtils.getJobStatus(m_ws, qbndr, true);
        if (statusBeanJson != null)
        {
          m_statusBean = BackgroundJobUtils.parseToStatusBean(statusBeanJson);
        }
        else
        {
          m_statusBean = new StatusBean();
        }
      }

      if (m_jobJSON == null)
      {
        m_jobJSON = BackgroundJobUtils.getJobInput(m_ws, qbndr);
      }

      int initResult = initJob();
      boolean jobStarted = false;

      if (initResult == CONTINUE)
      {
        // The job is only marked started after a successful init; the result is false when the
        // update does not match exactly one row.
        jobStarted = markJobStarted();
      }

      if (Report.m_verbose)
      {
        trace("Starting " + m_jobId + "; status bean: " + statusBeanJson + "; input: " + m_jobJSON
            + "; inited: " + initResult + "; started: " + jobStarted, null);
      }

      if (jobStarted)
      {
        processJob();
      }
      else
      {
        // This branch covers both an EXIT from init and a start update that failed, and it keeps
        // any message the subclass has already set.
        m_statusBean.setState(JobState.FAILED);
        String curMsg = m_statusBean.getMessage();
        if (curMsg == null || curMsg.isEmpty())
        {
          m_statusBean
              .setMessage(LocaleResources.getString("csBulkActionsThreadInitFailed", null));
        }
        boolean markedEnded = markJobEnded();
        if (!markedEnded)
        {
          // The Throwable is created only to put the current stack in the trace.
          trace("Job not terminated correctly", new Throwable());
        }
      }
    }
    catch (Throwable t)
    {
      error(LocaleResources.getString("csBulkActionsThreadSeriousErrorFailed", null, m_jobId), t);
      m_statusBean.setState(JobState.FAILED);
      m_statusBean.setMessage(t.getMessage());
      try
      {
        markJobEnded();
      }
      catch (DataException ignore)
      {
        if (Report.m_verbose)
        {
          trace("The background job " + m_jobId + " failed to update after error.", ignore);
        }
      }
    }
    finally
    {
      Thread.currentThread().setName(tname);

      if (m_ws != null)
      {
        m_ws.releaseConnection();
      }
    }
  }

  protected void error(String msg, Throwable t)
  {
    Report.error("bulkactions", msg, t);
  }

  protected void trace(String msg, Throwable t)
  {
    Report.trace("bulkactions", msg, t);
  }

  /**
   * Common code be all possible job threads for marking their started with the db
   *
   * @throws DataException
   * @return boolean that indicates job was marked successfully
   */
  protected boolean markJobStarted()
      throws DataException
  {
    // Counters and the failed count are reset to zero, but the collected failed items are not
    // copied here, unlike in updateStatus and markJobEnded.
    m_statusBean.setState(JobState.PROCESSING);
    m_statusBean.setCompletedPercentage(0);
    m_statusBean.setItemsProcessed(0);
    m_statusBean.setTotalItemsCount(m_totalItems);
    m_statusBean.setMessage(null);
    m_statusBean.setFailedItemsCount(0);

    String statusbean = BackgroundJobUtils.serializeStatusBean(m_statusBean);
    DataBinder dbparams = new DataBinder();
    dbparams.putLocal("dJobStatus", statusbean);
    dbparams.putLocal("dJobID", m_jobId);
    long rows = m_ws.execute("UStartBackgroundJob", dbparams);
    return rows == 1;
  }

  /**
   * Common code by all possible job threads to save their updated m_statusBean state to the db
   *
   * @throws DataException
   * @return boolean that indicates job status was updated successfully
   */
  protected boolean updateStatus()
      throws DataException
  {
    putFailedItemsInStatusBean();

    String statusbean = BackgroundJobUtils.serializeStatusBean(m_statusBean);
    DataBinder dbparams = new DataBinder();
    dbparams.putLocal("dJobStatus", statusbean);
    dbparams.putLocal("dJobID", m_jobId);
    if (Report.m_verbose)
    {
      trace("updated bean: " + statusbean, null);
    }
    // Unlike the end query, this one does not send dJobState, so only the serialized status
    // changes.
    long rows = m_ws.execute("UBackgroundJob", dbparams);
    return rows == 1;
  }

  /**
   * Common code be all possible job threads for marking their completion with the db
   *
   * @return boolean indicating status value was updated into the database for the job id.
   * @throws DataException
   */
  protected boolean markJobEnded()
      throws DataException
  {
    putFailedItemsInStatusBean();

    JobState state = m_statusBean.getState();
    String statusbean = BackgroundJobUtils.serializeStatusBean(m_statusBean);
    DataBinder dbparams = new DataBinder();
    // The state is passed both as its own dJobState value and inside the serialized bean, so it
    // must be non-null here.
    dbparams.putLocal("dJobState", state.name());
    dbparams.putLocal("dJobStatus", statusbean);
    dbparams.putLocal("dJobID", m_jobId);
    if (Report.m_verbose)
    {
      trace("job: " + m_jobId + " update state: " + state.name() + ";  updated bean: " + statusbean,
          null);
    }
    long rows = m_ws.execute("UEndBackgroundJob", dbparams);
    return rows == 1;
  }

  private void putFailedItemsInStatusBean()
  {
    if (m_failedItems == null)
    {
      // With no failures only the count is reset; the bean's failed-items list is left untouched.
      m_statusBean.setFailedItemsCount(0);
    }
    else
    {
      m_statusBean.setFailedItemsCount(m_failedItems.size());
      m_statusBean.setFailedItems(m_failedItems);
    }
  }

  protected void addFailedItem(String id, String details)
  {
    // Duplicates are not checked, so each call adds one entry even for an id that is already
    // there.
    FailedItem failed = new FailedItem(id, details);
    if (null == m_failedItems)
    {
      m_failedItems = new ArrayList<>();
    }
    m_failedItems.add(failed);
  }

  protected int getNumFailed()
  {
    return (m_failedItems == null) ? 0 : m_failedItems.size();
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174211 $";
  }
}
