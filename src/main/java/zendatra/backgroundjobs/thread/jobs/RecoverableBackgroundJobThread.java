/*
 * Runs a background job under recoverable ownership. The job is processed only after a committed
 * update confirms that this execution node and id still own it, and the outcome is then written
 * back together with the state the job is leaving. run() takes the system workspace, loads the job
 * input when none was supplied, calls initJob, records PROCESSING, calls processJob and persists
 * the result. setExecutionOwner must be called before run; otherwise run only logs an error and
 * does not update the job.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobRecoveryUtils;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.LocaleResources;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.WorkspaceUtils;

public abstract class RecoverableBackgroundJobThread extends BackgroundJobThread
{
  private String m_executionNode;
  private String m_executionId;

  public RecoverableBackgroundJobThread(String jsonData, StatusBean statusBean,
                                        String jobId, String user)
  {
    super(jsonData, statusBean, jobId, user);
  }

  /**
   * Both values go into every status update through statusParameters.
   */
  public final void setExecutionOwner(String executionNode, String executionId)
  {
    m_executionNode = executionNode;
    m_executionId = executionId;
  }

  @Override
  public final void run()
  {
    String threadName = Thread.currentThread().getName();
    try
    {
      m_ws = WorkspaceUtils.getWorkspace("system");
      // Starts from a fresh pending status, replacing the status bean given to the constructor.
      m_statusBean = BackgroundJobRecoveryUtils.queuedStatus(JobState.PENDING);
      if (m_executionNode == null || m_executionId == null)
      {
        throw new DataException("!csBulkActionsExecutionNodeMissing");
      }

      int initResult;
      try
      {
        // Job input is read by jobId only when the constructor received no JSON.
        if (m_jobJSON == null)
        {
          DataBinder binder = new DataBinder();
          binder.putLocal("jobId", m_jobId);
          m_jobJSON = BackgroundJobUtils.getJobInput(m_ws, binder);
        }
        initResult = initJob();
      }
      catch (Exception e)
      {
        fail(e);
        // An exception during initialisation is forced to a result other than 1, so the job is
        // stored as failed instead of being left pending.
        initResult = EXIT;
      }

      // Only 1 counts as success. Any other result stores FAILED against the previous state
      // PENDING.
      if (initResult != CONTINUE)
      {
        m_statusBean.setState(JobState.FAILED);
        finish("PENDING");
        return;
      }

      m_statusBean.setState(JobState.PROCESSING);
      DataBinder start = statusParameters();
      // Only proceed if this execution still owns the job
      if (BackgroundJobRecoveryUtils.executeCommitted(m_ws, "UStartRecoverableBackgroundJob", start) != 1L)
      {
        // Returns without processing and without a final update.
        return;
      }

      try
      {
        processJob();
        // processJob must leave the status bean in a terminal state; if it does not, the run
        // counts as a failure.
        if (!m_statusBean.isTerminalState())
        {
          throw new IllegalStateException("Background job did not produce a terminal result");
        }
      }
      catch (Throwable e)
      {
        fail(e);
      }

      finish("PROCESSING");
    }
    catch (Exception e)
    {
      // Persistence failures, including a missing execution owner, are only logged.
      error("Unable to persist background job lifecycle for " + m_jobId, e);
    }
    finally
    {
      // On every path, restores the thread name captured on entry and releases the workspace
      // connection.
      Thread.currentThread().setName(threadName);
      if (m_ws != null)
      {
        m_ws.releaseConnection();
      }
    }
  }

  /**
   * Records one failed item. When the error has no message, the localized
   * csBulkActionsThreadInitFailed text is used instead.
   */
  private void fail(Throwable error)
  {
    m_statusBean.setState(JobState.FAILED);
    m_statusBean.setFailedItemsCount(1);
    m_statusBean.setMessage(error.getMessage() == null
        ? LocaleResources.getString("csBulkActionsThreadInitFailed", null) : error.getMessage());
    error("Background job failed: " + m_jobId, error);
  }

  private DataBinder statusParameters()
  {
    DataBinder binder = BackgroundJobRecoveryUtils.createExecutionOwnerBinder(m_jobId,
        m_executionNode, m_executionId);
    binder.putLocal("dJobState", m_statusBean.getState().name());
    binder.putLocal("dJobStatus", BackgroundJobUtils.serializeStatusBean(m_statusBean));
    return binder;
  }

  /**
   * Sends the expected prior state along with the final status. Unlike the start update, the
   * result of this update is not checked.
   */
  private void finish(String previousState) throws DataException
  {
    DataBinder binder = statusParameters();
    binder.putLocal("previousJobState", previousState);
    BackgroundJobRecoveryUtils.executeCommitted(m_ws, "UEndRecoverableBackgroundJob", binder);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
  }
}
