/*
 * Runs one asynchronous virus scan as a background job for a single document revision. initJob
 * must run first. It builds a binder and service pair and parses the job JSON into a ScanJob, and
 * it fails the job when no dID is present. processJob then checks the identifiers and loads the
 * revision's row by dID. It scans the stored stream into a ScanResult that starts IN_PROCESS and
 * passes that result on for further processing. Every failure path goes through updateJobFailed
 * and returns 2, and success returns 1.
 */
package zendatra.server.virusscanner.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.thread.jobs.BackgroundJobThread;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.server.virusscanner.VirusScanConstants;
import zendatra.server.virusscanner.beans.ScanJob;
import zendatra.server.virusscanner.beans.ScanResult;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;
import zendatra.server.virusscanner.util.VirusScanUtils;

/**
 * The background job which processes virus scan asynchronous jobs.
 */
public class BackgroundVirusScanAsync extends BackgroundJobThread
{
  /**
   * Service object for dummy request
   */
  protected Service m_service = null;
  
  /**
   * Binder object for dummy request
   */
  protected DataBinder m_binder = null;
  
  /**
   * The JSON ScanJob bean for processing
   */
  protected ScanJob m_job = null;

  /**
   * Constructor
   * @param jsonRequest
   * @param statusBean
   * @param jobId
   * @param user
   */
  public BackgroundVirusScanAsync(String jsonRequest, StatusBean statusBean, String jobId, String user)
  {
    super(null, statusBean, jobId, user);
  }

  @Override
  public int initJob()
  {
    try
    {
      m_binder = new DataBinder();
      // m_binder is passed in here and is filled later by processJob, so the two fields stay
      // paired for the rest of the job.
      m_service = VirusScanUtils.createDummyService(m_binder, m_ws);      
    } catch (Exception e)
    {
      // Any exception during setup fails the job before the JSON is parsed, so m_job stays null on
      // this path.
      updateJobFailed(LocaleResources.getString("csVirusScanningUnexpectedFailed", null), e);
      return BackgroundJobThread.EXIT;
    }
    // m_jobJSON comes from the superclass, and the parsed bean also carries the check-in flag used
    // after the scan.
    m_job = VirusScanUtils.parseToScanJobBean(m_jobJSON);
    // if job does not have items - make no sense to process it
    if (m_job.getDID() == null)
    {
      updateJobFailed(LocaleResources.getString("csVirusScanAsyncNoItems", null), null);
      return BackgroundJobThread.EXIT;
    }
    return BackgroundJobThread.CONTINUE;
  }

  /**
   * The main method for processing virus scan asynchronous job
   */
  @Override
  public int processJob() throws Throwable
  {
    // The worker thread is renamed after the job, for example job 42 for user1 gives
    // virusscan_42_user1.
    Thread.currentThread().setName("virusscan_" + m_jobId + "_" + m_user);
    String dID  = m_job.getDID();
    String dDocName = m_job.getDDocName();
    String dRevisionID = m_job.getDRevisionID();
    String dRenditionID = m_job.getDRenditionID();
    // The identifiers go into the binder before validation, so even a job that fails the next
    // check leaves them in m_binder.
    m_binder.putLocal("dID", dID);
    m_binder.putLocal("dDocName", dDocName);
    m_binder.putLocal("dRevisionID", dRevisionID);

    if (StringUtils.isNullOrEmpty(dDocName) || StringUtils.isNullOrEmpty(dRevisionID) || StringUtils.isNullOrEmpty(dID))
    {
      updateJobFailed("dDocName or dRevisionID or dID missing", null);
      return BackgroundJobThread.EXIT;
    }
    // scanFlags starts at -1 and scanStatus at null, and within this method only the scan calls
    // below can change them.
    ScanResult scanResult = new ScanResult(VirusScanConstants.ScanType.ASYNCHRONOUS, m_jobId,  dID, dDocName, dRevisionID, dRenditionID,
            VirusScanConstants.JobStatus.IN_PROCESS);

    try
    {
      DataBinder queryBinder = new DataBinder();
      queryBinder.putLocal("dID", dID);
      // The revision is looked up by dID alone, and a revision with no row fails the job instead
      // of being scanned.
      ResultSet rset = m_ws.createResultSet("QdocInfo", queryBinder);
      if (rset == null || !rset.isRowPresent())
      {
        updateJobFailed(String.format("Item linked to async scan result no longer present (dID %s and dDocName %s and dRevisionID %s)", dID, dDocName, dRevisionID), null);
        return BackgroundJobThread.EXIT;
      }
      DataResultSet drset = new DataResultSet();
      // The rows are copied into a DataResultSet before they are added as DOC_INFO, and
      // dOriginalName is read from the binder only after that.
      drset.copy(rset);
      m_binder.addResultSet("DOC_INFO", drset);

      String fileName = m_binder.getAllowMissing("dOriginalName");
      // scanStream fills scanResult in place, and the same object and file name then go to
      // processAsyncScanResults together with the job's check-in flag.
      VirusScanUtils.scanStream(scanResult, fileName, m_ws, m_binder, m_service);

      // process scan result
      VirusScanUtils.processAsyncScanResults(m_job.isCheckIn(), scanResult, fileName, m_user, m_ws);
    } catch (ServiceException e)
    {
      // Only ServiceException becomes a failed status here; any other Throwable leaves processJob
      // and reaches the caller.
      updateJobFailed(e.getMessage(), e);
      return BackgroundJobThread.EXIT;
    }
    // Success always reports one of one items at 100 percent, with scan status and scan message
    // joined by a colon.
    m_statusBean.setState(JobState.COMPLETED);
    m_statusBean.setCompletedPercentage(100);
    m_statusBean.setItemsProcessed(1);
    m_statusBean.setTotalItemsCount(1);
    m_statusBean.setMessage(scanResult.getScanStatus() + ":" + scanResult.getScanMessage());
    // Mark this job as ended.
    if(!markJobEnded())
    {
      return BackgroundJobThread.EXIT;
    }
    return BackgroundJobThread.CONTINUE;
  }
  
  /**
   * Utility method to update job status and message as FAILED.
   * @param msg - message to record to STATUS_MESSAGE, trace and localized for user
   * @param e - exception if any
   */
  private void updateJobFailed(String msg, Exception e)
  {
    // With an exception the message goes through error together with it; without one it is only
    // traced.
    if (e != null)
    {
      error(msg,e);
    }
    else
    {
      VirusScanTraceUtils.logTrace(msg);
    }
    // Either way the bean ends FAILED with 0 of 1 items processed and msg stored exactly as
    // passed.
    m_statusBean.setState(JobState.FAILED);
    m_statusBean.setItemsProcessed(0);
    m_statusBean.setTotalItemsCount(1);
    m_statusBean.setMessage(msg);
  }

  /**
   * Returns a fixed descriptor string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174211 $";
  }
}
