/*
 * Runs one folder-to-zip download as a background job. initJob parses the JSON request and
 * rejects a request that could not be parsed or is invalid by setting the shared status
 * bean to FAILED and returning EXIT. processJob zips the requested parent folder and hands the zip
 * to checkinZipFile, which stores it and records a GET download link on the status bean. Progress
 * is written to the database at 25% and 95%, and the whole folder counts as a single item, so the
 * count moves from 0 of 1 to 1 of 1.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.DownloadFileDetails;
import zendatra.backgroundjobs.beans.DownloadFileLinks;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.bean.DownloadFolderBulkAction;

public class BackgroundFolderDownload extends BackgroundJobThread 
{
  @SuppressWarnings("hiding")
  private DownloadFolderBulkAction m_job;

  public BackgroundFolderDownload(String jsonRequest, StatusBean statusBean, String jobId, String user)
  {
    super(jsonRequest, statusBean, jobId, user);
  }

  @Override
  public int initJob()
  {
    // The job id and user in the thread name make traces attributable; run() puts the original
    // name back in its finally block.
    Thread.currentThread().setName("bg_flddownload_" + m_jobId + "_" + m_user);
    // A null result is an unparseable request.
    m_job = (DownloadFolderBulkAction) JsonUtils.parseToBean(DownloadFolderBulkAction.class,
        m_jobJSON);
    if (m_job == null)
    {
      m_statusBean.setState(JobState.FAILED);
      m_statusBean.setItemsProcessed(0);
      // A total of 1 makes the failed status read 0 of 1 items; on EXIT, run() keeps this
      // non-empty message and ends the job as FAILED.
      m_statusBean.setTotalItemsCount(1);
      m_statusBean.setMessage("Could not parse folder zip request.");
      return BackgroundJobThread.EXIT;
    }
    try
    {
      m_job.validate();
    }
    catch (Exception e)
    {
      m_statusBean.setState(JobState.FAILED);
      m_statusBean.setItemsProcessed(0);
      m_statusBean.setTotalItemsCount(1);
      // The validation exception's message is what the status bean reports to the client.
      m_statusBean.setMessage(e.getMessage());
      return BackgroundJobThread.EXIT;
    }
    // markJobStarted copies this total into the status bean, so it must be set before CONTINUE is
    // returned.
    m_totalItems = 1;
    return BackgroundJobThread.CONTINUE;
  }

  @Override
  public int processJob() throws Throwable
  {
    m_statusBean.setMessage("Building folder zip.");
    m_statusBean.setCompletedPercentage(25);
    m_statusBean.setItemsProcessed(0);
    m_statusBean.setTotalItemsCount(m_totalItems);
    // A status write that does not match exactly one job row stops processing without ending the
    // job.
    if (!updateStatus())
    {
      return BackgroundJobThread.EXIT;
    }

    BackgroundZipFolderBundler bundler = new BackgroundZipFolderBundler(m_user, m_ws);
    BackgroundZipFolderBundler.BundleResult bundleResult;
    // try-with-resources closes the bundler even if createZipFile throws; such a throwable reaches
    // run(), which marks the job FAILED.
    try (BackgroundZipFolderBundler ignoredBundler = bundler)
    {
      bundleResult = bundler.createZipFile(m_job.getParent());
    }

    String downloadName = bundleResult.getFilename();
    // Without a filename there is no usable zip, so the job ends FAILED with a generic localized
    // message.
    if (StringUtils.isNullOrEmpty(downloadName))
    {
      m_statusBean.setState(JobState.FAILED);
      m_statusBean.setMessage(
          LocaleResources.getString("csBulkActionsDownloadUnexpectedFailed", null));
      markJobEnded();
      return BackgroundJobThread.EXIT;
    }

    m_statusBean.setMessage(
        LocaleResources.getString("csBulkActionsDownloadZipCreatedUploadingZip", null));
    m_statusBean.setCompletedPercentage(95);
    m_statusBean.setItemsProcessed(1);
    m_statusBean.setTotalItemsCount(m_totalItems);
    if (!updateStatus())
    {
      String zipPath = bundleResult.getZipPath();
      if (!StringUtils.isNullOrEmpty(zipPath))
      {
        FileUtils.deleteFile(zipPath);
      }
      return BackgroundJobThread.EXIT;
    }

    return checkinZipFile(bundleResult.getZipPath(), downloadName);
  }

  /**
   * Checks the zip in as the job's archive and always deletes the local zip afterwards. A
   * ServiceException ends the job FAILED, with the localized cause inside the message, while other
   * throwables go up to run().
   */
  protected int checkinZipFile(String zipPath, String downloadName) throws Throwable
  {
    BackgroundJobUtils.BulkArchiveCheckinResult checkinResult;
    try
    {
      checkinResult = BackgroundJobUtils.checkinBulkArchive(m_ws, m_jobId,
          m_user, zipPath, downloadName);
    }
    catch (ServiceException se)
    {
      error("Folder zip download failed to checkin zip file", se);
      String statusMessage = LocaleResources.localizeMessage(se.getMessage(), null);
      m_statusBean.setState(JobState.FAILED);
      m_statusBean.setMessage(
          LocaleResources.getString("csBulkActionsDownloadUploadZipFailed", null, statusMessage));
      markJobEnded();
      return BackgroundJobThread.EXIT;
    }
    finally
    {
      // This runs on both success and failure, so once a check-in has been attempted the temporary
      // zip is not left on disk.
      if (!StringUtils.isNullOrEmpty(zipPath))
      {
        FileUtils.deleteFile(zipPath);
      }
    }

    DownloadFileDetails dDetails = new DownloadFileDetails();
    DownloadFileLinks dLinks = new DownloadFileLinks();
    dLinks.setHref(BackgroundJobUtils.buildBulkDownloadHref(m_jobId));
    dLinks.setRel("enclosure");
    dLinks.setMethod("GET");
    dLinks.setMediaType("application/zip");
    dDetails.setFilename(checkinResult.getFilename());
    // The size arrives as text; a value that is not a number, or too big for an int such as
    // "3000000000", leaves the size unset instead of failing a finished job.
    String dFileSize = checkinResult.getdFileSize();
    if (!StringUtils.isNullOrEmpty(dFileSize))
    {
      try
      {
        dDetails.setFilesize(Long.valueOf(dFileSize));
      } catch (NumberFormatException e) {}
    }
    dDetails.setLinks(dLinks);
    m_statusBean.setDownloadDetails(dDetails);

    m_statusBean.setState(JobState.COMPLETED);
    m_statusBean.setCompletedPercentage(100);
    m_statusBean.setItemsProcessed(1);
    m_statusBean.setTotalItemsCount(m_totalItems);
    // A null message on completion drops the earlier progress text.
    m_statusBean.setMessage(null);
    // run() ignores processJob's return value, so EXIT here only reports that the end update did
    // not hit exactly one row.
    if (!markJobEnded())
    {
      return BackgroundJobThread.EXIT;
    }

    return BackgroundJobThread.CONTINUE;
  }

  public static Object idcVersionInfo(Object pkg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175220 $";
  }
}
