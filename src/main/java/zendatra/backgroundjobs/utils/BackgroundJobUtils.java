/*
 * Shared helpers for background jobs. They convert StatusBean to and from JSON, read job status
 * and input columns through character readers, look up job types in the BackgroundTypeThreads
 * table, create READY jobs and dispatch them. They also split typed item IDs and prepare the
 * document type, security group, check-in and download link for bulk archives. submitReadyJobs is
 * the dispatch entry point: it first runs BackgroundJobRecoveryUtils.recover, then walks the READY
 * rows. Recoverable types go through the ownership claim in BackgroundJobRecoveryUtils.submit, and
 * other types through a mark-then-submit path that reverts on rejection. The bulk archive helpers
 * share the doc type and security group names read from the environment.
 */
package zendatra.backgroundjobs.utils;

import zendatra.backgroundjobs.beans.BackgroundJobType;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.thread.BackgroundJobManager;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataStreamValue;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.rest.JsonUtils;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utility class for background job
 *
 */
public class BackgroundJobUtils
{

	public static final String TRACE_SECTION = "bulkactions";
	/**
	 * Prefixes that parseTypes recognises before the first colon of an item ID. They are also keys
	 * of its result map, where F_UNKNOWN_TYPE_PREFIX holds items that match none of them.
	 */
	public static final String F_FILE_GUID_PREFIX="fFileGUID";
	public static final String F_DID_PREFIX="dID";
	public static final String F_DDOCNAME_PREFIX= "dDocName";
	public static final String F_UNKNOWN_TYPE_PREFIX = "Unknown";
	
	public static final String F_BULK_JOB_TYPE_KEY = "jobType";
	public static final String F_BULK_JOB_ITEMLIST_KEY = "itemIDs";
	public static final String F_BULK_JOB_JSON_KEY = "jobParameters";

	public static String serializeStatusBean(StatusBean status) {		
		return JsonUtils.convertBeanToJSON(status);		
	}

	public static StatusBean parseToStatusBean(String status) {
		return (StatusBean) JsonUtils.parseToBean(StatusBean.class, status);		
	}	
	
	/**
	 * The order of the result follows the HashSet, not the input; a null list yields an empty list
	 * rather than null.
	 */
	public static List<String> removeDuplicates(List<String> guids){
		if(guids == null){
			return new ArrayList<String>();
		}
		Set<String> set = new HashSet<String>(guids);
		return new ArrayList<String>(set);
	}
	public static String getJobStatus(Workspace ws, DataBinder binder, boolean isAdmin) throws DataException, IOException {
		// Admins and ordinary users read through different queries; the binder must already carry
		// whatever parameters the chosen query needs.
		String query = isAdmin ? "QBackgroundJobByAdmin" : "QBackgroundJobByUser";
		// Cast to DataStreamValue so dJobStatus can be read as a character stream; the same object
		// is cast to ResultSet for row access.
		DataStreamValue rset = (DataStreamValue) ws.createResultSet(query, binder);
		if (rset != null && ((ResultSet) rset).isRowPresent()) { 
			Reader reader = rset.getCharacterReader("dJobStatus");
			// Side effect: the row's dJobType is copied into the caller's binder alongside the
			// returned status JSON.
			binder.putLocal("dJobType", ((ResultSet) rset).getStringValueByName("dJobType"));
			return convertReaderToString(reader);
		}
		// No matching row returns null rather than an empty string.
		return null;
	}
	
	public static String getJobInput(Workspace ws, DataBinder binder) throws DataException, IOException {
		DataStreamValue rset = (DataStreamValue) ws.createResultSet("QBackgroundJobDataInput", binder);
		if (rset != null && ((ResultSet) rset).isRowPresent()) { 
			Reader reader = rset.getCharacterReader("dJobData");
			return convertReaderToString(reader);
		}
		return null;
	}
	
	/**
	 * readLine drops line terminators, so the lines are joined with no separator between them.
	 */
	private static String convertReaderToString(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String line = null;
		StringBuilder strBldr = new StringBuilder();
		while((line = in.readLine()) != null)
		{	
			strBldr.append(line);
		}
		return strBldr.toString();
	}
	
	public static BackgroundJobType getBackgroundJobType(String bgtType)
	{
		DataResultSet bgtTable = SharedObjects.getTable("BackgroundTypeThreads");
		// Column 0 holds the type name; columns 1 to 3 feed the BackgroundJobType constructor in
		// that order.
		Vector values = bgtTable.findRow(0, bgtType);
		if (values != null)
		{
			BackgroundJobType type = new BackgroundJobType(bgtType, (String)values.get(1),
				(String)values.get(2), (String)values.get(3));
			// The recovery column is optional. When it is absent (index below 0) or beyond this
			// row's values, setRecoverOnRestart is never called. When it is present, an unparsable
			// value converts to false.
			int recoveryColumn = bgtTable.getFieldInfoIndex("bgtRecoverOnRestart");
			if (recoveryColumn >= 0
				&& recoveryColumn < values.size())
			{
				type.setRecoverOnRestart(StringUtils.convertToBool(
					(String)values.get(recoveryColumn), false));
			}
			return type;
		}
		// An unregistered type returns null, which callers treat as a skip or a failure.
		return null;
	}
	
	public static String createReadyJob(Workspace ws, String dJobOwnerID, String dJobData, String dJobType) throws DataException {
		
		BackgroundJobType bgjt = getBackgroundJobType(dJobType);
		
		// A type with no registered class cannot run, so no row is inserted and null is returned.
		if(bgjt == null || StringUtils.isNullOrEmpty(bgjt.getBgtClass())) 
		{
			return null; 
		}

		// The job ID is a GUID from createGUIDEx followed by the current time in milliseconds.
		String jobID = StringUtils.createGUIDEx(32, 0, "") + System.currentTimeMillis() + "";
		JobState dJobState = JobState.READY;
		
		StatusBean readyBean = new StatusBean();
		readyBean.setCompleted(false);
		readyBean.setCompletedPercentage(0);
		readyBean.setState(dJobState);
		readyBean.setMessage(null);
		readyBean.setTotalItemsCount(null);
		readyBean.setFailedItemsCount(0);
		readyBean.setFailedItems(null);

		DataBinder queryBndr = new DataBinder();
		queryBndr.putLocal("dJobID", jobID);
		queryBndr.putLocal("dJobOwnerID", dJobOwnerID);
		queryBndr.putLocal("dJobData", dJobData);
		queryBndr.putLocal("dJobType", dJobType);
		String status = serializeStatusBean(readyBean);
		queryBndr.putLocal("dJobStatus", status);
		queryBndr.putLocal("dJobState", dJobState.toString());
		// Recoverable types insert through executeCommitted, which rejects a caller inside an open
		// transaction, so the READY row commits on its own. Other types use ws.execute and so
		// follow whatever transaction the caller holds.
		boolean isCreated = (bgjt.isRecoverOnRestart()
			? BackgroundJobRecoveryUtils.executeCommitted(ws,
				"IBackgroundJob", queryBndr)
			: ws.execute("IBackgroundJob", queryBndr)) == 1;
		// Null when the insert did not affect exactly one row.
		if(!isCreated) return null;
		
		return jobID;
	}

	public static DataResultSet getJobsByState(Workspace ws, JobState state) 
		throws DataException 
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobState", state.toString());
		ResultSet rs = ws.createResultSet("QBackgroundJobsByState", binder);
		DataResultSet jobs = new DataResultSet();
		// Copied into a DataResultSet so the caller gets rows it can scroll with first and next.
		jobs.copy(rs);
		if (Report.m_verbose) {
			Report.trace(TRACE_SECTION, "Number of jobs in " + state.toString() + ": " + jobs.getNumRows(), null);
		}
		return jobs;
	}
	
	
	public static void submitReadyJobs(Workspace ws) throws DataException 
	{
		// Stays false when recovery throws a DataException. That pass then leaves recoverable
		// types undispatched while still dispatching the others. A RuntimeException from recovery
		// is not caught here and ends the call.
		boolean recovered = false;
		try
		{
			BackgroundJobRecoveryUtils.recover(ws);
			recovered = true;
		}
		catch (DataException recoveryError)
		{
			// Report the failure; recovery is attempted again on the next call.
			Report.error(TRACE_SECTION,
				"Unable to recover background jobs; recoverable dispatch is "
				+ "paused", recoveryError);
		}
		DataResultSet readyJobs = getJobsByState(ws, JobState.READY);
		for (readyJobs.first(); readyJobs.isRowPresent(); readyJobs.next())
		{
			Map<String, String> row = readyJobs.getCurrentRowMap();
			String jobID = row.get("dJobID");
			String ownerID = row.get("dJobOwnerID");
			String jobType = row.get("dJobType");	
			
			BackgroundJobType bgjt = getBackgroundJobType(jobType);
			
			// Rows whose type is no longer registered are left untouched.
			if(bgjt == null) continue;  
			
			if (bgjt.isRecoverOnRestart())
			{
				// Recoverable jobs go through the ownership claim only once recovery has
				// succeeded; otherwise they stay READY for a later pass.
				if (recovered)
				{
					BackgroundJobRecoveryUtils.submit(ws, jobID, ownerID, bgjt);
				}
				continue;
			}

			DataBinder binder = new DataBinder();
			binder.putLocal("dJobID", jobID);
			// The row is updated before the manager sees the job; the binder carries only dJobID.
			ws.execute("USumbitBackgroundJob", binder);
			
			boolean isSubmitted = BackgroundJobManager.submitJob(null, null, jobID, bgjt, ownerID);
			// On rejection the row is reverted and the method returns at once, so any remaining
			// READY rows wait for the next call.
			if(!isSubmitted) {
				ws.execute("URevertSumbittedBackgroundJob", binder);
				return;
			}
		}
    }
	
	/**
	 * Example: dID:12, dDocName:ABC, dID:13 and foo give dID "12,13", dDocName "ABC", fFileGUID
	 * null and Unknown "foo". A null or empty input returns null rather than a map.
	 */
	public static Map<String, String> parseTypes(List<String> itemIds) {
		if (itemIds == null || itemIds.isEmpty()) {
			return null;
		}
		String dIDList = null;
		String dDocNameList = null;
		String fFileGUIDList = null;
		String unparsableList = null;
	
		Map<String, String> ret = new HashMap<String, String>();
		for (String typeAndID:itemIds) {
			int tok = typeAndID.indexOf(':');
			// tok > 0 sends items with no colon or a leading colon to the unknown list. Only the
			// first colon splits, so dDocName:a:b yields the id a:b.
			if (tok > 0) {
				String type = typeAndID.substring(0, tok);
				String id = typeAndID.substring(tok+1);
				if (F_FILE_GUID_PREFIX.equals(type)) {
					fFileGUIDList = concatType(fFileGUIDList, id);
				} else if (F_DID_PREFIX.equals(type)) {
					dIDList = concatType(dIDList, id);
				} else if (F_DDOCNAME_PREFIX.equals(type)) {
					dDocNameList = concatType(dDocNameList, id);
				} else {
					// Unknown items keep their full text, prefix included.
					unparsableList = concatType(unparsableList, typeAndID);
				}
			} else {
				unparsableList = concatType(unparsableList, typeAndID);
			}
		}

		// All four keys are always present; a key with no items maps to null.
		ret.put(F_DDOCNAME_PREFIX, dDocNameList);
		ret.put(F_DID_PREFIX, dIDList);
		ret.put(F_FILE_GUID_PREFIX, fFileGUIDList);
		ret.put(F_UNKNOWN_TYPE_PREFIX, unparsableList);

		return ret;
	}
	
	/**
	 * Comma join that starts from the first id when the list is still null; ids containing commas
	 * are not escaped.
	 */
	private static String concatType(String str, String id) {
		if (str == null) {
			return id;
		}
		str += "," + id;
		return str;
	}
	
	
	/**
	 *  Get the document type of the bulk download archive files. The type can be specified in the BulkDownloadZipArchiveDocType parameter.
	 *    If not specified, use the default value BulkFile.
	 */
	public static String getDocTypeForBulkArchive() 
	{
		String docType = SharedObjects.getEnvironmentValue("BulkDownloadZipArchiveDocType");
		if (docType == null || docType.isEmpty()) 
		{
			docType="BulkFile";
		}
		return docType;
	}
	
	/**
	 *  Get the security group of the generated zip archive from the BulkDownloadZipArchiveSecurityGroup parameter.
	 *     If not specified, use the default value SecureBulkFile.
	 */
	public static String getSecurityGroupForBulkArchive() 
	{
		String sgroup = SharedObjects.getEnvironmentValue("BulkDownloadZipArchiveSecurityGroup");
		if (sgroup == null || sgroup.isEmpty()) 
		{
			sgroup = "SecureBulkFile";
		}
		return sgroup;
	}
	
	/**
	 *  Computes the dDocName of the bulk download archive from the job id, as <job_id>ZipArchive.
	 * @param jobId the unique id of the bulk job.
	 * @return  the computed dDocName of bulk download archive.
	 */
	public static String getdDocNameForBulkArchive(final String jobId)
	{
		return jobId + "ZipArchive";		
	}
	
	/**
	 * Immutable holder for the file name, content name and size reported by checkinBulkArchive.
	 */
	public static final class BulkArchiveCheckinResult 
	{
		private final String m_filename;
		private final String m_dDocName;
		private final String m_dFileSize;
		
		public BulkArchiveCheckinResult(String filename, String dDocName, String dFileSize) {
			m_filename = filename;
			m_dDocName = dDocName;
			m_dFileSize = dFileSize;
		}
		
		public String getFilename() {
			return m_filename;
		}
		
		public String getdDocName() {
			return m_dDocName;
		}
		
		public String getdFileSize() {
			return m_dFileSize;
		}
	}	
	
	/**
	 * Checkin a bulk archive (zip) on this server.
	 */
	public static BulkArchiveCheckinResult checkinBulkArchive(Workspace ws, String jobId, String user, String archivePath, String archiveName) throws DataException, ServiceException {
		// Built over the secure environment; both dUser and REMOTE_USER carry the job's user.
		DataBinder checkinBinder = new DataBinder(SharedObjects.getSecureEnvironment());
		String dDocName = getdDocNameForBulkArchive(jobId);
		checkinBinder.putLocal("dUser", user);
		checkinBinder.setEnvironmentValue("REMOTE_USER", user); 
		checkinBinder.putLocal("dDocName", dDocName);
		checkinBinder.putLocal("dDocAuthor", user);
		checkinBinder.putLocal("dDocTitle", "Zip archive for " + jobId);
		checkinBinder.putLocal("primaryFile", archiveName);
		checkinBinder.putLocal("primaryFile:path", archivePath);
		checkinBinder.putLocal("dDocType", getDocTypeForBulkArchive());
		checkinBinder.putLocal("dSecurityGroup", getSecurityGroupForBulkArchive());
		
		// With accounts enabled, the account is explicitly set to empty.
		if(SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
		{
			checkinBinder.putLocal("dDocAccount", "");
		}
		
		Service checkinService = ServiceManager.getInitializedService("CHECKIN_UNIVERSAL", checkinBinder, ws);
		try {
			checkinService.doUnsecuredRequestInternal();		// Really execute the service.
		} catch (Exception e) {
			// A ServiceException passes through unchanged; any other exception is wrapped, with
			// the original as cause.
			if (e instanceof ServiceException) 
			{
				throw (ServiceException)e;
			} 
			else 
			{
				throw new ServiceException("Unable to check in generated bulk archive.", e);
			}
		} finally {
			// The service is cleared whether the request succeeded or threw.
			checkinService.clear();
		}
		// dFileSize is read from the binder after the service ran, so it is whatever the check-in
		// left there.
		return new BulkArchiveCheckinResult(archiveName, dDocName, checkinBinder.getLocal("dFileSize"));
	}
	
	/**
	 * Construct a REST API endpoint URL href for downloading the bulk job result, as a ZIP file, into the client.
	 * The href contains a jobId, in form of "http(s)://$HttpServerAddress/documents/wcc/api/v1.1/.bulk/<JobID>/.download/package" .
	 * @param jobId
	 * @return the download href; https is used when UseSSL is set.
	 */
	public static String buildBulkDownloadHref(final String jobId) {
		// HttpServerAddress is inserted as read; UseSSL defaults to false, which gives http.
		String httpServerAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
		boolean isHttps = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
		return 	(isHttps? "https://" : "http://")
				+ httpServerAddress 
				+ "/documents/wcc/api/v1.1/.bulk/" 
				+ jobId 
				+ "/.download/package";
	}
	
	/**
	 * Create a type for the generated bulk archive (from job results) on this server.
	 * This type is specified by the BulkDownloadZipArchiveDocType parameter.
	 */
	public static void createDocTypeForBulkArchive(Workspace ws) throws DataException, ServiceException {
		String dDocType = getDocTypeForBulkArchive();
		String dDescription = "Server Created Archive Files";
		String dGif ="ucm_system_file.png";
		DataResultSet docTypes = new DataResultSet();
		ResultSet rs = ws.createResultSet("QdocTypes", null);
		docTypes.copy(rs);
		// getIndexMustExist throws if the result set has no dDocType column.
		int nameIndex = ResultSetUtils.getIndexMustExist(docTypes, "dDocType");
		boolean dtypeExists = docTypes.findRow(nameIndex, dDocType) !=null;
		Report.trace(TRACE_SECTION, "The type " + dDocType + " exists: " + dtypeExists, null);
		// ADD_DOCTYPE runs only when the type is missing, so repeated calls add it at most once;
		// its ServiceException propagates to the caller.
		if (!dtypeExists) 
		{
			DataBinder dtypeData = new DataBinder();
			dtypeData.putLocal("IdcService", "ADD_DOCTYPE");
			dtypeData.putLocal("dDocType", dDocType);
			dtypeData.putLocal("dDescription",dDescription );
			dtypeData.putLocal("dGif", dGif);
			Service service = ServiceManager.getInitializedService("ADD_DOCTYPE", dtypeData, ws);
			service.doUnsecuredRequestInternal();
		}
	}
	
	/**
	 * Create a security group for the generated bulk archive (from job results) on this server.
	 * This group is specified by the BulkDownloadZipArchiveSecurityGroup parameter.
	 */
	public static void createSecurityGroupForBulkArchive(Workspace ws) throws DataException {
		String dGroupName = getSecurityGroupForBulkArchive();
		String dDescription = "Server Created Archive Files";
		String dPrivilege = "0";
		DataBinder sgroupData = new DataBinder();
		
		sgroupData.putLocal("dGroupName", dGroupName);
		// Qgroup reads dGroupName from the same binder that later becomes the ADD_GROUP request.
		ResultSet tableRows = ws.createResultSet("Qgroup", sgroupData);
		boolean sgroupExists = false;
		// Any returned row means the group exists; a null or empty result counts as absent.
		if (tableRows != null && !tableRows.isEmpty()) {
			sgroupExists = true;
		}
		Report.trace(null, "The security group for bulk archives: " + dGroupName + " exists: " + sgroupExists, null);
		if (!sgroupExists) 
		{
			sgroupData.putLocal("IdcService", "ADD_GROUP");
			sgroupData.putLocal("dGroupName", dGroupName);			
			sgroupData.putLocal("dDescription",dDescription );
			sgroupData.putLocal("dPrivilege", dPrivilege);			
			// Unlike createDocTypeForBulkArchive, a ServiceException here is only logged, so the
			// caller continues without the group. A DataException from the lookup still
			// propagates.
			try {
				Service service = ServiceManager.getInitializedService("ADD_GROUP", sgroupData, ws);
				service.doUnsecuredRequestInternal();
			} catch (ServiceException e) {
				Report.error(null, "The creation of security group for bulk archives: " + dGroupName + " failed." , e);
			}
		}
	}

	
    /**
     * Return the idcVersionInfo of the module.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Fixed descriptor string built from two local constants; the argument is ignored.
        final String releaseInfo = "dev";
        final String releaseRevision = "$Rev: 175598 $";
        return "releaseInfo=" + releaseInfo + "," + "releaseRevision=" + releaseRevision;
    }
}
