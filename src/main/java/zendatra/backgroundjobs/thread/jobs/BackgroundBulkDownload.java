/*
 * Runs a bulk download as a background job. initJob checks the requested ids, loads the matching
 * file rows into m_downloadSet and enforces item-count and total-size limits. processJob then
 * fetches each file through GET_FILE and writes it into an uncompressed zip inside a per-job
 * temporary directory. It checks the zip in and puts a download link in the status bean. initJob
 * must run first, since it fills m_downloadSet, m_totalItems and m_expectedZipSize. A failure on
 * one item is recorded and does not stop the job; a failure of the whole job sets the FAILED state
 * and returns 2.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.backgroundjobs.beans.DownloadFileDetails;
import zendatra.backgroundjobs.beans.DownloadFileLinks;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.bean.ItemsBulkAction;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackgroundBulkDownload extends BackgroundJobThread
{
	/**
	 * Limit on the number of distinct requested ids and on the rows kept from the query, read from
	 * BulkDownloadZipMaxItems (default 1000).
	 */
	private final int F_BULK_DOWNLOAD_ZIP_ENTRY_MAX = SharedObjects.getEnvironmentInt("BulkDownloadZipMaxItems", 1000);
	/**
	 * Limit in gigabytes for the summed dFileSize of all rows, read from
	 * BulkDownloadZipMaxSizeInGB (default 2).
	 */
	private final int F_BULK_DOWNLOAD_ZIP_SIZE_MAX_GB = SharedObjects.getEnvironmentInt("BulkDownloadZipMaxSizeInGB", 2);
	/**
	 * Passed to the query as the dDocName or fFileGUID list when no id of that type was requested,
	 * so every query parameter always has a value.
	 */
	private final String F_INVALID_ID = "@@IDCEMPTY@@";

	/**
	 * Request parsed from the JSON in initJob; only its item id sequence is read here.
	 */
	private ItemsBulkAction m_job;
	// m_downloadSet stores the list of items we will zip
	private DataResultSet m_downloadSet = null;
	/**
	 * Built in initJob as WCC- plus the current day in yyyyMMdd form; used both as the file name
	 * on disk and as the name given to the checkin.
	 */
	private String m_zipFileName;
	/**
	 * Sum in bytes of dFileSize over all rows, computed in initJob and compared with free disk
	 * space before each entry is written.
	 */
	private long m_expectedZipSize = 0;
	/**
	 * Open only during createZipFile; writeZipEntry writes into it, and the finally block there
	 * closes it if an early return or exception skipped the normal close.
	 */
	private ZipOutputStream m_zipStream = null;

	public BackgroundBulkDownload(String jsonRequest, StatusBean bean, String jobId, String user)
	{
		super(jsonRequest, bean, jobId, user);
	}

	/**
	 * Prepares the job and returns 1 when processing may proceed. Otherwise it returns 2 after
	 * setting the status bean to FAILED with zero items processed and a localized reason.
	 */
	@Override
	public int initJob()
	{
		Thread.currentThread().setName("bg_download_" + m_jobId + "_" + m_user);
		m_ws = WorkspaceUtils.getWorkspace("system");
		m_job = (ItemsBulkAction) JsonUtils.parseToBean(ItemsBulkAction.class, m_jobJSON);
		if (m_job == null) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadNoItems",	null));

			return EXIT;
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		String date = simpleDateFormat.format(new Date());
		m_zipFileName = "WCC-" + date + ".zip";
		// Duplicates are removed before counting, so the limit checks below compare distinct ids.
		List<String> idList = StringUtils.appendListFromSequenceSimple(null, m_job.getItemIds());
		// Make sure no duplicates are present in the list.
		idList = BackgroundJobUtils.removeDuplicates(idList);
		m_totalItems = idList.size();

		if (m_totalItems.intValue() == 0) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadNoItems",	null));

			return EXIT;
		}

		if (m_totalItems.intValue() > F_BULK_DOWNLOAD_ZIP_ENTRY_MAX) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadTooManyItems",	null, Integer.valueOf(F_BULK_DOWNLOAD_ZIP_ENTRY_MAX)));

			return EXIT;
		}

		// Groups the ids by type into lists read back under the keys dID, dDocName, fFileGUID and
		// Unknown; a null map means the ids could not be sorted.
		Map<String, String> idMap = BackgroundJobUtils.parseTypes(idList);
		if (null == idMap) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadCannotSortItems", null));

			return EXIT;
		}

		String dDocNameList = idMap.get("dDocName");
		if (null == dDocNameList) {
			dDocNameList = F_INVALID_ID;
		}

		String dIDList = idMap.get("dID");
		if (null == dIDList) {
			// -1 is used when no dID was requested, so the dID parameter is always filled.
			dIDList = "-1";
		}

		String fFileGUIDList = idMap.get("fFileGUID");
		if (null == fFileGUIDList) {
			fFileGUIDList = F_INVALID_ID;
		}

		// Ids of unrecognised type are recorded as failed items but do not stop the job;
		// createZipFile later starts its counter from getNumFailed, so they count as processed.
		String failedList = idMap.get("Unknown");
		if (null != failedList) {
			List<String> fList = StringUtils.appendListFromSequenceSimple(null, failedList);
			for (String failed : fList) {
				addFailedItem(failed, LocaleResources.getString("csBulkActionsDownloadItemTypeUnknown", null, failed));
			}
		}

		ResultSet dlSet = null;
		// Check that total requested items isn't greater than max allowed for
		// zip file
		try {
			MapParameters queryArgs = new MapParameters(new HashMap<String, String>());
			queryArgs.setObject("dID", dIDList);
			queryArgs.setObject("dDocName", dDocNameList);
			queryArgs.setObject("fFileGUID", fFileGUIDList);
			// Asks for one row more than the limit, 1001 with the default, so the copy below can
			// tell that the result exceeded the limit.
			queryArgs.setObject("fetchCount", F_BULK_DOWNLOAD_ZIP_ENTRY_MAX+1+"");
			dlSet = WorkspaceUtils.createResultSet("QBulkDownloadFiles", queryArgs);
		} catch (DataException e) {
			String msg = LocaleResources.getString("csBulkActionsDownloadUnexpectedFailed", null);
			error(msg, e);
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(msg);

			return EXIT;
		}

		m_downloadSet = new DataResultSet();
		// At most the limit is copied; isCopyAborted then reports that more rows were available,
		// which is treated as too many items.
		m_downloadSet.copy(dlSet, F_BULK_DOWNLOAD_ZIP_ENTRY_MAX);
		boolean hastooManyFiles = m_downloadSet.isCopyAborted();
		if (hastooManyFiles) {
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadTooManyItems",	null, Integer.valueOf(F_BULK_DOWNLOAD_ZIP_ENTRY_MAX)));

			return EXIT;
		}

		// The int setting is multiplied by long literals, so the product is computed in long: 2 GB
		// gives 2 * 1024^3 = 2147483648 bytes without overflow.
		long maxSize = F_BULK_DOWNLOAD_ZIP_SIZE_MAX_GB * 1024L * 1024L * 1024L;
		long totalFiles = 0;
		// calculate expected zip size
		m_downloadSet.first();
		while(m_downloadSet.isRowPresent()){
			totalFiles++;
			String dFileSize = m_downloadSet.getStringValueByName("dFileSize");
			// A missing or unparsable size counts as 0 bytes.
			long size = NumberUtils.parseLong(dFileSize, 0L);
			// The check below fails as soon as the running total reaches the limit, so a total
			// exactly equal to the limit is also rejected.
			m_expectedZipSize += size;

			// if zip file is over max size then return without processing
			if (m_expectedZipSize >= maxSize) {
				m_statusBean.setState(JobState.FAILED);
				m_statusBean.setItemsProcessed(0);
				m_statusBean.setTotalItemsCount(m_totalItems);
				m_statusBean.setMessage(LocaleResources.getString(
						"csBulkActionsDownloadRequestNotValidTooLarge",
						null,
						Integer.valueOf(F_BULK_DOWNLOAD_ZIP_SIZE_MAX_GB)));

				return EXIT;
			}
			m_downloadSet.next();
		}

		// No rows means none of the ids matched a file, even though ids were given.
		if(totalFiles == 0){
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setItemsProcessed(0);
			m_statusBean.setTotalItemsCount(m_totalItems);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadNoItems",	null));

			return EXIT;
		}

		return CONTINUE;
	}

	/**
	 * Zips the fetched files, retrieved through GET_FILE, and checks in the archive
	 */
	@Override
	public int processJob() throws Throwable
	{

		// Get where the file should be created
		String zipDir = DataBinder.getTemporaryDirectory() 
				+ "~bulkdownload/" + m_jobId + "/";
		// Each job gets its own directory under the temporary directory, so jobs with different
		// ids never share a zip path.
		FileUtils.checkOrCreateDirectory(zipDir, 3);
		String zipPath = zipDir + m_zipFileName;

		/**
		 * zipDir is [temp dir]~bulkdownload/[jobID]/
		 * m_zipFileName is WCC-[today's date].zip
		 */

		try {
			// createZipFile returns 1 only when the zip is closed and the status was saved; any
			// other value is passed on and the checkin is skipped.
			int created = createZipFile(zipDir, zipPath);
			if (created != CONTINUE) {
				return created;
			}
			return checkinZipFile(zipPath);

		} finally {
			// Runs on every path, including exceptions, so the zip and its directory are removed
			// after either checkin or failure.
			FileUtils.deleteDirectory(new File(zipDir), true);
		}
	}

	/**
	 * Fetches each row's file through GET_FILE and appends it to the zip. An item that fails is
	 * recorded and skipped. Returns 1 after the zip is closed and the status saved, or 2 on low
	 * disk space, a failed status update or nothing processed.
	 */
	protected int createZipFile(String zipDir, String zipPath) throws Throwable 
	{	
		List<String> fileNamesAdded = new ArrayList<String>();
		// Starts from the failures already recorded, so progress covers all requested ids; with 1
		// unknown id out of 10, the first downloaded file reports 2 of 10, that is 20 percent.
		int numProcessed = getNumFailed();

		try {
			File f = new File(zipPath);
			// Removes any leftover file at this path before a new stream opens it.
			f.delete();
			
			m_zipStream = new ZipOutputStream(new FileOutputStream(f));
			// Entries are stored without compression, so the archive stays close to
			// m_expectedZipSize, the sum of the file sizes used in the free-space check.
			m_zipStream.setLevel(Deflater.NO_COMPRESSION);

			m_downloadSet.first();
			while(m_downloadSet.isRowPresent()){
				// check free space
				File dir = new File(zipDir);
				// Free space is checked again before every row against the part of the expected
				// size still to be written.
				long currentFreeSpace = dir.getFreeSpace();
				if (Report.m_verbose) {
					trace("path: " + zipDir + "; expected zip needs: " + m_expectedZipSize + "; free: " + currentFreeSpace, null);
				}
				if (m_expectedZipSize - f.length() > currentFreeSpace) {
					m_statusBean.setState(JobState.FAILED);
					int progress = Math.round((numProcessed * 100f) / m_totalItems.intValue());
					m_statusBean.setCompletedPercentage(progress);
					m_statusBean.setItemsProcessed(numProcessed);
					m_statusBean.setTotalItemsCount(m_totalItems);
					m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadUnexpectedFailed", null));

					// The job is ended here because returning 2 skips the checkin in processJob.
					markJobEnded();

					return EXIT;
				}

				Properties row = m_downloadSet.getCurrentRowProps();
				// Traces every column of the current row on each pass, whatever the verbose
				// setting.
				Enumeration<Object> keys = row.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					trace("a download row " + key + " = "
							+ row.getProperty(key), null);  
				}
				String dID = row.getProperty("dID");	
				String dDocName = row.getProperty("dDocName");
				String fFileGUID = row.getProperty("fFileGUID");
				String dOriginalName = row.getProperty("dOriginalName");
				String dInDate = row.getProperty("dInDate");
				String itemDownloadType = row.getProperty("itemDownloadType"); // id type the current row was requested by

				BackgroundServiceExecutor svcExecutor = new BackgroundServiceExecutor(m_user, m_ws);
				String idcService = "GET_FILE";
				svcExecutor.m_binder.putLocal("dID", dID);
				svcExecutor.m_binder.putLocal("dDocName", dDocName);
				// Asks GET_FILE to write the content to a file; its path is then read from
				// FilePath after the call.
				svcExecutor.m_binder.putLocal("ForceDownloadStreamToFilepath", "1");

				// increase the total processed. Should we increase this if the execution failed?
				numProcessed++;
				// Counted before the service runs, so failed downloads also advance progress; for
				// example 3 of 8 gives round(37.5) = 38 percent.
				int progress = Math.round((numProcessed * 100f) / m_totalItems.intValue());
				m_statusBean.setCompletedPercentage(progress);
				m_statusBean.setItemsProcessed(numProcessed);
				// The status is saved every F_UPDATE_DB_MOD items; a false result from
				// updateStatus ends the job with 2, and the finally block still closes the stream.
				if ((numProcessed % F_UPDATE_DB_MOD == 0) && !updateStatus()) {
					// If the job failed, abort
					return EXIT;
				}

				try {	
					svcExecutor.executeService(idcService);
					int statusCode = DataBinderUtils.getInteger(svcExecutor.m_binder,
							"StatusCode", 0);
					// A negative StatusCode marks a failed call; the item is recorded under the id
					// type it was requested by.
					if (statusCode < 0) {
						String statusMessage = svcExecutor.m_binder.getLocal("StatusMessage");
						if (null == statusMessage || statusMessage.isEmpty()) {
							statusMessage = "!csBulkActionsUnknownDownloadError";
						}

						statusMessage  = LocaleResources.localizeMessage(statusMessage, null);

						addFailedItemByType(itemDownloadType, dID, dDocName, fFileGUID, statusMessage);
						// The cursor must advance before continue, otherwise the loop would
						// process the same row again forever.
						m_downloadSet.next();
						continue;
					}
				} catch (ServiceException se) {
					// The binder's StatusMessage takes priority over the exception text.
					String statusMessage = svcExecutor.m_binder.getLocal("StatusMessage");	
					if (null == statusMessage || statusMessage.isEmpty()) {
						statusMessage = se.getMessage();
					}
					statusMessage  = LocaleResources.localizeMessage(statusMessage, null);

					addFailedItemByType(itemDownloadType, dID, dDocName, fFileGUID, statusMessage);
					m_downloadSet.next();
					continue;
				}

				String filePath = svcExecutor.m_binder.getLocal("FilePath");
				File wccFileForZip = null;
				// A missing or empty FilePath, or a path that does not exist, leads to the
				// not-retrieved failure in the else branch.
				if(filePath != null && !filePath.isEmpty()){
					wccFileForZip = new File(filePath);
				}
				if ((null != wccFileForZip) && wccFileForZip.exists()) {
					if (Report.m_verbose) {
						trace("downloaded file for zip: " + wccFileForZip.getCanonicalPath(), null);
					}

					// if a file with same name already exists in the zip file then rename copy of newly added entry to zip
					int duplicateFileNameCount = 0;
					// Root name and extension from dOriginalName are fed into the localized copy
					// name used when names collide.
					String fileNamePrefix=  FileUtils.getRootName(dOriginalName);
					String extension = FileUtils.getExtension(dOriginalName, true);
					String duplicateCountStr = ""; 
					// Names are compared in lower case with Locale.US, and the final, possibly
					// renamed, name is added to fileNamesAdded. Each pass of the loop raises the
					// count and rebuilds the name from the original prefix. For example, a third
					// a.txt tries copy 1, finds it already taken, then uses copy 2.
					String fileName = dOriginalName;
					// if dOrigName is a duplicate add an incremental number with a Copy of prefix
					while (fileNamesAdded.contains(fileName.toLowerCase(Locale.US)))
					{
						duplicateFileNameCount++;
						if(duplicateFileNameCount > 0){
							duplicateCountStr = LocaleResources.localizeMessage(
								LocaleUtils.encodeMessage("wwFldCopyofNumber", null, Integer.toString(duplicateFileNameCount)), null);
						}
						// this handles localization
						fileName = LocaleResources.localizeMessage(
							LocaleUtils.encodeMessage("wwFldCopyofSuffix", null, duplicateCountStr, fileNamePrefix, extension), null);
					}

					ZipEntry zipEntry = new ZipEntry(fileName);

					// The entry time comes from dInDate; a non-positive result leaves the ZipEntry
					// default.
					long lastModifiedDate = getSafeTimeStamp(dInDate);
					if (lastModifiedDate > 0){
						zipEntry.setTime(lastModifiedDate);
					}
					if (Report.m_verbose) {
						trace("writing ZipEntry for dDocName: " + dDocName + "; fileName:" + fileName
								+ "; lastModifiedDate:" + lastModifiedDate, null);
					}
					writeZipEntry(zipEntry, wccFileForZip);
					
					// track the files added to zip in order to decide if there is any
					// duplicate dOriginalName
					fileNamesAdded.add(fileName.toLowerCase(Locale.US));

				} else {
					addFailedItemByType(itemDownloadType, dID, dDocName, fFileGUID, LocaleResources.getString("csBulkActionsDownloadNotRetrieved", null));
				}
				m_downloadSet.next();
			}
			// Closed and set to null here so the finally block does not close it a second time.
			m_zipStream.close();
			m_zipStream = null;

			// fileNamesAdded holds only the entries written, so this branch runs only when the zip
			// holds at least one entry.
			if (!fileNamesAdded.isEmpty()) {
				// Zip file created; report 95% before it is checked in
				m_statusBean.setCompletedPercentage(95);
				m_statusBean.setItemsProcessed(numProcessed);
				m_statusBean.setTotalItemsCount(m_totalItems);
				m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadZipCreatedUploadingZip", null));

				// If the job failed, abort
				if (!updateStatus()) {
					return EXIT;
				}
			} else {
				// Handle case where no items processed
				m_statusBean.setState(JobState.FAILED);
				m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadNoItemsDownloaded", null));
				markJobEnded();
				return EXIT;
			}
		}
		finally {
			// Close errors are only traced and not rethrown, so the outcome already decided
			// stands.
			if (null != m_zipStream) {
				try {
					m_zipStream.close();
				} catch (IOException e) {
					trace("error closing zip", e);
				}
			}
		}

		return CONTINUE;
	}

	/**
	 * Checks the zip in through checkinBulkArchive. On success it fills the status bean with a GET
	 * link of media type application/zip for the job, the file name and the size, then sets
	 * COMPLETED. A ServiceException sets FAILED with the localized cause and returns 2.
	 */
	protected int checkinZipFile(String zipPath) throws Throwable
	{	
		BackgroundJobUtils.BulkArchiveCheckinResult checkinResult;

		try {
			checkinResult = BackgroundJobUtils.checkinBulkArchive(m_ws, m_jobId, m_user, zipPath, m_zipFileName);
		} catch (ServiceException se) {
			error("Bulk download failed to checkin zip file", se);
			String statusMessage = LocaleResources.localizeMessage(se.getMessage(), null);
			m_statusBean.setState(JobState.FAILED);
			m_statusBean.setMessage(LocaleResources.getString("csBulkActionsDownloadUploadZipFailed", null, statusMessage));
			markJobEnded();
			return EXIT;
		}

		DownloadFileDetails dDetails = new DownloadFileDetails();
		DownloadFileLinks dLinks = new DownloadFileLinks();
		dLinks.setHref(BackgroundJobUtils.buildBulkDownloadHref(m_jobId));
		dLinks.setRel("enclosure");
		dLinks.setMethod("GET");
		dLinks.setMediaType("application/zip");
		dDetails.setFilename(checkinResult.getFilename());
		String dFileSize = checkinResult.getdFileSize();
		if (null != dFileSize) {
			// The size is set only when the checkin reported one.
			dDetails.setFilesize(Long.parseLong(dFileSize));
		}
		dDetails.setLinks(dLinks);
		m_statusBean.setDownloadDetails(dDetails);
		m_statusBean.setState(JobState.COMPLETED);
		m_statusBean.setCompletedPercentage(100);
		m_statusBean.setTotalItemsCount(m_totalItems);
		m_statusBean.setMessage(null);

		// Even after COMPLETED is set, the return value depends on markJobEnded succeeding.
		if (!markJobEnded()) {
			return EXIT;
		}

		return CONTINUE;
	}

	/**
	 * Registers a failed item, identified by the id type it was requested by
	 */
	private void addFailedItemByType(String itemDownloadType, String dID, String dDocName, String fFileGUID, String details)
	{	
		// Builds the failed-item key as type:id using the id the row was requested by, so dID 42
		// gives dID:42; any other type falls back to Unknown: plus the dDocName.
		if ("dID".equals(itemDownloadType)) {
			itemDownloadType = "dID" + ":" + dID;
		} else if ("dDocName".equals(itemDownloadType)) {
			itemDownloadType =  "dDocName" + ":" + dDocName;
		} else if ("fFileGUID".equals(itemDownloadType)) {
			itemDownloadType =  "fFileGUID" + ":" + fFileGUID;
		} else {
			itemDownloadType =  "Unknown:" + dDocName;
		}
		addFailedItem(itemDownloadType, details);
	}

	/**
	 * Opens a new entry on the shared m_zipStream and copies the file in 1024-byte chunks. The
	 * input stream is closed by try-with-resources; the entry is closed by the next putNextEntry
	 * or by the stream's close.
	 */
	private void writeZipEntry(ZipEntry zipEntry, File file) throws IOException 
	{
		m_zipStream.putNextEntry(zipEntry);
		try (InputStream itemStream = new FileInputStream(file)) {
			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 at end of file; a return of 0 writes nothing and the loop reads
			// again.
			while ((length = itemStream.read(bytes)) >= 0) {
				m_zipStream.write(bytes, 0, length);
			}
		}
	}

	/**
	 * Returns dInDate in epoch milliseconds. An unparsable date falls back to the current time,
	 * and a null parse result gives -1, which the caller treats as no time.
	 */
	private long getSafeTimeStamp(String dInDate)
	{	
		Date lastModifiedDate = null;
		try {
			lastModifiedDate = LocaleResources.parseDate(dInDate, null);
		} catch (ServiceException ignore) {
			trace("error parsing last modified", ignore);
			lastModifiedDate = new Date();
		}
		if(lastModifiedDate != null){
			return lastModifiedDate.getTime();
		}else{
			return -1;
		}
	}

	public static Object idcVersionInfo(Object obj) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
	}
}
