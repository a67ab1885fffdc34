/*
 * Provides the service actions that submit background jobs, report and cancel them, download a
 * finished job's archive, and purge old jobs. Each job's progress is a StatusBean serialized to
 * JSON and stored as dJobStatus. Status, cancel and download all read that JSON through
 * BackgroundJobUtils.getJobStatus, passing m_binder and an admin flag, and treat a null result as
 * an unknown job. Jobs whose type recovers on restart are only stored as ready rows for the
 * poller. Jobs of other types are inserted as pending and handed straight to BackgroundJobManager.
 */
package zendatra.backgroundjobs;

import zendatra.backgroundjobs.beans.BackgroundJobType;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.thread.BackgroundJobManager;
import zendatra.backgroundjobs.thread.jobs.BackgroundServiceExecutor;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.DateUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceHttpImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Date;

public class BackgroundJobsHandler extends ServiceHandler
{
  
  @IdcServiceAction
  public void initBackgroundJob() throws DataException, ServiceException
  {
    /**
     * Looking for parameter "jobParameters"
     */
    String jsonRequest = m_binder.getLocal("jobParameters");
    
    /**
     * Throw exception
     */
    if (StringUtils.isNullOrEmpty(jsonRequest))
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsjobParameterMissing", null);
      throw new ServiceException(-16, msg);
    }

    String jobType = m_binder.getLocal("jobType");
    if (StringUtils.isNullOrEmpty(jobType))
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsjobTypeMissing", null);
      throw new ServiceException(-16, msg);
    }

    // The type is resolved before any row is written, so an unknown type, or one with no class, is
    // rejected without touching the table.
    BackgroundJobType bgjt = BackgroundJobUtils.getBackgroundJobType(jobType);
    if (bgjt == null || StringUtils.isNullOrEmpty(bgjt.getBgtClass()))
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsjobTypeClasspathMissing", null, jobType);
      throw new ServiceException(-16, msg);
    }
    
    // For restart-recoverable types the poller picks up the stored row, and jobId is returned only
    // when a row was actually created.
    if (bgjt.isRecoverOnRestart())
    {
      // just need to create the job and let Poller "kick it off"
      String jobId = BackgroundJobUtils.createReadyJob(m_workspace, m_service.getUserData().m_name, jsonRequest, jobType);
      if (jobId != null)
        this.m_binder.putLocal("jobId", jobId);
    }
    else
    {
    
      // Generating jobId
      String jobId = StringUtils.createGUIDEx(32, 0, "") + System.currentTimeMillis() + "";
  
      // Initial status: pending, 0 percent, no failures and no item total yet. It is serialized
      // into dJobStatus for the insert.
      StatusBean pendingBean = new StatusBean();
      pendingBean.setCompleted(false);
      pendingBean.setCompletedPercentage(0);
      pendingBean.setState(JobState.PENDING);
      pendingBean.setMessage(null);
      pendingBean.setTotalItemsCount(null);
      pendingBean.setFailedItemsCount(0);
      pendingBean.setFailedItems(null);
  
      String ownerId = m_service.getUserData().m_name;
  
      DataBinder queryBndr = new DataBinder();
      queryBndr.putLocal("dJobID", jobId);
      queryBndr.putLocal("dJobOwnerID", ownerId);
      queryBndr.putLocal("dJobData", jsonRequest);
      queryBndr.putLocal("dJobType", jobType);
      String status = BackgroundJobUtils.serializeStatusBean(pendingBean);
      queryBndr.putLocal("dJobStatus", status);
      m_workspace.execute("IPendingBackgroundJob", queryBndr);
      // The row is inserted before submission. If submission is refused, the same binder supplies
      // dJobID to delete that row, so a refused job leaves no record behind.
      boolean isSubmitted = BackgroundJobManager.submitJob(jsonRequest, pendingBean, jobId, bgjt, ownerId);
      if (isSubmitted)
        m_binder.putLocal("jobId", jobId);
      else
      {
        // it wasn't submitted so make sure we remove that job
        m_workspace.execute("DBackgroundJob", queryBndr);
      }
    }
  }

  @IdcServiceAction
  public void getBackgroundJobStatus() throws DataException, ServiceException, IOException
  {
    /**
     * Looking for parameter "jobId"
     */
    String jobId = m_binder.getLocal("jobId");
    
    /**
     * Throw exception
     */
    if (jobId == null || jobId.isEmpty())
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobIdMissing", null);
      throw new ServiceException(-16, msg);
    }
    
    boolean isAdmin = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");
    // getJobStatus reads jobId from m_binder; a null result is reported to the caller as
    // job-not-found.
    String dJobStatus = BackgroundJobUtils.getJobStatus(m_workspace, m_binder, isAdmin);
    if (dJobStatus == null)
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotFound", null, jobId);
      throw new ServiceException(-16, msg);
    }
  
    m_binder.putLocal("dJobStatus", dJobStatus);

  }
  
  @IdcServiceAction
  public void cancelBackgroundJob() throws ServiceException, DataException, IOException
  {
    /**
     * Looking for parameter "jobId"
     */
    String jobId = m_binder.getLocal("jobId");
    
    /**
     * Throw exception
     */
    if (jobId == null || jobId.isEmpty())
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobIdMissing", null);
      throw new ServiceException(-16, msg);
    }
    
    boolean isAdmin = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");
    String statusBeanJson = BackgroundJobUtils.getJobStatus(m_workspace, m_binder, isAdmin);
    if (statusBeanJson == null)
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotFound", null, jobId);
      throw new ServiceException(-16, msg);
    }

    // The stored status is rewritten as completed and CANCELED, with a message naming dUser, and
    // placed back into the binder for the update query.
    StatusBean sb = BackgroundJobUtils.parseToStatusBean(statusBeanJson);
    sb.setCompleted(true);
    sb.setState(JobState.CANCELED);
    sb.setMessage(LocaleResources.getString("csBulkActionsJobCanceledBy", null, m_binder.getLocal("dUser")));
    statusBeanJson = BackgroundJobUtils.serializeStatusBean(sb);
    m_binder.putLocal("dJobStatus", statusBeanJson);
    
    String query = isAdmin ? "UCancelBackgroundJobByAdmin" : "UCancelBackgroundJobByUser";
    // dJobType is read from m_binder after getJobStatus has received the same binder.
    // Restart-recoverable types use the "Queued" query variants, chosen separately for admins and
    // other users.
    BackgroundJobType type = BackgroundJobUtils.getBackgroundJobType(m_binder.getLocal("dJobType"));
    boolean queuedOnly = type != null && type.isRecoverOnRestart();
    if (queuedOnly)
      query = isAdmin ? "UCancelQueuedBackgroundJobByAdmin" : "UCancelQueuedBackgroundJobByUser";
    long rows = m_workspace.execute(query, m_binder);
    // Exactly one row must change. For queued-only cancels a miss is reported as an attempt to
    // cancel after the job started, with a different error code.
    if (rows != 1)
    {
      if (queuedOnly)
        throw new ServiceException(-26, LocaleUtils.encodeMessage("csBulkActionsCancelAfterStart", null));
      else
        throw new ServiceException(-16, LocaleUtils.encodeMessage("csBulkActionsJobNotCanceled", null, jobId));
    }
    
  }
  
  @IdcServiceAction
  public void getPackage() throws ServiceException, DataException, IOException
  {
    String jobID = m_binder.getLocal("jobId");
    // The id is accepted as jobId or jobID. The latter is copied to jobId so that the later
    // binder-based lookups find it.
    if (StringUtils.isNullOrEmpty(jobID))
    {
      jobID = m_binder.getLocal("jobID");
      m_binder.putLocal("jobId", jobID);
    }
    
    if (jobID == null || jobID.isEmpty())
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobIdMissing", null);
      throw new ServiceException(-16, msg);
    }    
    
    boolean isAdmin = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");
    String dJobStatus = BackgroundJobUtils.getJobStatus(m_workspace, m_binder, isAdmin);
    if (dJobStatus == null)
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotFound", null, jobID);
      throw new ServiceException(-16, msg);
    }
  
    StatusBean sb = BackgroundJobUtils.parseToStatusBean(dJobStatus);
    JobState jstate = sb.getState();
    // Only COMPLETED jobs have a package to fetch. Pending, failed or canceled jobs are refused.
    if (!JobState.COMPLETED.equals(jstate))
    {
      String msg = LocaleUtils.encodeMessage("csBulkActionsJobNotCompleted", null, jobID);
      throw new ServiceException(-16, msg);
    }
      

    // get the actual file
    String dUser = m_binder.getLocal("dUser");
    // A separate executor runs GET_FILE for the latest revision of the archive document whose name
    // is derived from the job id.
    BackgroundServiceExecutor svcExecutor = new BackgroundServiceExecutor(dUser, m_workspace, true);
    String dDocName = BackgroundJobUtils.getdDocNameForBulkArchive(jobID);

    // pass the requested HTTP range on to the file request
    String range = this.m_binder.getEnvironmentValue("HTTP_RANGE");
    if (!StringUtils.isNullOrEmpty(range))
      svcExecutor.m_binder.setEnvironmentValue("HTTP_RANGE", range);

    svcExecutor.m_binder.putLocal("dDocName", dDocName);
    svcExecutor.m_binder.putLocal("RevisionSelectionMethod", "Latest");
    svcExecutor.executeService("GET_FILE");
    // The stream, custom headers and default response header are copied only when GET_FILE
    // produced a stream. Together they make a partial-content response reach the client intact.
    if (svcExecutor.m_streamWrapper != null)
    {
      m_service.setDownloadStream(svcExecutor.m_streamWrapper);
      
      // Also pass any custom HTTP headers (i.e., "Content-Range") back to
      // the client
      ((ServiceHttpImplementor)m_service.getHttpImplementor()).m_customHttpHeaders =
          svcExecutor.m_customHttpHeaders;

      // Also pass the return code
      // (i.e., "206 Partial Content")
      String defaultRespHeader = svcExecutor.m_binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
      if (!StringUtils.isNullOrEmpty(defaultRespHeader))
      {
        this.m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", defaultRespHeader);
      }
    }
    // The download file name comes from the stored status bean, not from the fetched document.
    m_binder.putLocal("FileName", sb.getDownloadDetails().getFilename());
    
  }
  
  @IdcServiceAction
  public void backgroundJobMaintenance() throws DataException 
  {
    // The cutoff defaults to 30 days. With 30, dJobEndTime becomes the ODBC-formatted date 30 days
    // before now.
    int daysOld = SharedObjects.getEnvironmentInt("BackgroundJobDeleteJobsOlderThanDays", 30);
    Date dte = DateUtils.getDateXDaysAgo(daysOld);
    String dJobEndTime = LocaleUtils.formatODBC(dte);
    m_binder.putLocal("dJobEndTime", dJobEndTime);
    // Only these two job types produce archive documents, so only their finished jobs are looked
    // up for file deletion.
    m_binder.putLocal("dJobType", "BULK_FILE_DOWNLOAD,DOWNLOAD_FOLDER");
    ResultSet rs = m_workspace.createResultSet("QDoneBackgroundJobsByJobTypeAndAge", m_binder);
    int numZipFilesDeleted = 0;
    if (rs != null && !rs.isEmpty())
    {
      String dUser = m_binder.getLocal("dUser");
      DataResultSet oldZipJobs = new DataResultSet();
      // The rows are copied into a DataResultSet so they can be walked while each DELETE_DOC runs
      // its own service calls on the same workspace.
      oldZipJobs.copy(rs);
      int indx = ResultSetUtils.getIndexMustExist(oldZipJobs, "dJobID");
      for(oldZipJobs.first(); oldZipJobs.isRowPresent(); oldZipJobs.next())
      {
        String dJobID = oldZipJobs.getStringValue(indx);
        String dDocName = BackgroundJobUtils.getdDocNameForBulkArchive(dJobID);
        BackgroundServiceExecutor svcExecutor = new BackgroundServiceExecutor(dUser, m_workspace, true);
        svcExecutor.m_binder.putLocal("dDocName", dDocName);
        
        // delete the docs
        try
        {
          // A failed delete is logged and skipped, so the counter counts only the archives
          // actually removed.
          svcExecutor.executeService("DELETE_DOC");
          numZipFilesDeleted++;
        }
        catch(ServiceException e)
        {
          Report.info("bulkactions", "During bulk job maintenance, failed to delete dDocName "+dDocName, e);
        }
      }
    }
    
    
    // The job rows are deleted after the files, whether or not every file deletion succeeded. The
    // binder still carries dJobEndTime as the age cutoff.
    long rows = m_workspace.execute("DDoneBackgroundJobsByAge", m_binder);
    
    Report.info("bulkactions", "Deleted "+rows+" jobs and "+numZipFilesDeleted+" zip files older than "+dJobEndTime, null);
    // Both counts are returned to the caller as strings.
    m_binder.putLocal("DeletedBulkJobs", rows+"");
    m_binder.putLocal("DeletedBulkDownloadFiles", numZipFilesDeleted+"");
  }
  

  //lint -esym(715,arg) -esym(818,arg)
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
  }

}
