/*
 * Migrates content files from their current storage into an OCI Object Storage bucket or onto a
 * media drive directory, then verifies, cleans up local copies, retries or rolls back, job by job.
 * Job-level methods such as controlMigrationJob, startMigrationJob and retryFailures write job and
 * per-document status rows through named queries, each in its own transaction; ociMigrateData
 * starts the worker threads. Per-document actions mostly report outcomes through status,
 * FailureCode, FailureMessage and LastUpdatedTime locals in m_binder rather than by throwing.
 * Steps pass data through shared m_binder locals such as RenditionId, extRenditionPath and
 * OriginalStorageRule, which must be set before the descriptor or storage-rule call that reads
 * them.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientImpl;
import zendatra.filestore.ociobjectstorage.client.model.ObjectStorageObject;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageClientConstructionUtils;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageGenericUtilities;
import zendatra.server.DocServiceHandler;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileUtils;
import zendatra.server.libserver.util.LibraryServerIOUtilities;
import zendatra.server.libserver.util.Tuples;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.retry.IRetryStrategy;

/**
 *
 * OCIMigrationServiceHandler - Service Handler for the OCI migration services.
 */
public class OCIMigrationServiceHandler extends ServiceHandler
{
    /**
     * Renditions handled during document migration. Order matters: moveDocumentFiles skips the last two
     * entries when no vault files are moving.
     */
    static final String[] renditions = { "webViewableFile", "renditions", "primaryFile", "alternateFile" };

    /**
     * Name of the hash lookup query. copyOrMoveFile assigns it on every call before using it, so a
     * value set from outside is overwritten there.
     */
    public String m_lookupHash;
    /**
     * Name of the hash insert query. Like m_lookupHash, copyOrMoveFile reassigns it on each call
     * before any insert statement runs.
     */
    public String m_insertHash;

    /**
     * Checks whether object exists in OCI.
     * @param objectName
     * @return true or false
     * @throws ServiceException, DataException
     */
    private boolean objectExistsInOCI(String objectName) throws ServiceException, DataException
    {
        // Create a connection object using specified authentication method
        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
    	// Each call builds a fresh client configuration from defaults and a fresh wiring map, so
    	// every existence check opens its own client and session. The bucket is the wiring map's
    	// OCIObjectStorageDefaultBucket entry.
    	HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
        ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
        ISession session = client.getSession();
        String bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");
        // The head/get retry strategy from the same config governs the existence request, so retry
        // behaviour is set by configuration rather than here.
        IRetryStrategy retryStrategy = config.getRetryStrategyHeadGet();
        return ObjectStorageGenericUtilities.objectExists(session, config, retryStrategy, bucketName, objectName);
    }

    /**
     * Gets object from OCI.
     * @param objectName
     * @return object
     * @throws ServiceException, DataException
     */
    private ObjectStorageObject getObjectFromOCI(String objectName) throws ServiceException, DataException
    {
       // Create a connection object using specified authentication method
       ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
       // Works like objectExistsInOCI but returns the stored object. verifyMigratedDocument reads
       // its MD5 and treats any exception raised here as a fetch failure for that object name.
       HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
       ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
       ISession session = client.getSession();
       String bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");
       IRetryStrategy retryStrategy = config.getRetryStrategyHeadGet();
       return ObjectStorageGenericUtilities.getObject(session, config, retryStrategy, bucketName, objectName);
    }

    /**
     * Gets saved queries list from pne_portal and filter out the query text.
     * @param queryTitle
     * @return QueryText
     *
     */
    private String getQueryText(String queryTitle)
    {
        // Reads the SavedQueries result set from the calling user's pne_portal topic and scans it
        // from the first row. The first row whose queryTitle matches ignoring case wins; null
        // comes back when no row matches or the set is empty.
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
        ResultSet rset = topicInfo.retrieveResultSet("SavedQueries", m_service);
        Properties rowProps = null;
        String queryText = null;
        DataResultSet drset = (DataResultSet)rset;
        drset.first();

        while (drset.isRowPresent()) {
            rowProps =  drset.getCurrentRowProps();
            if (((String)rowProps.get("queryTitle")).equalsIgnoreCase(queryTitle)) {
            queryText = (String) rowProps.get("queryText");
            return queryText;
            }
            drset.next();
        }
        return null;
    }

    /**
     * Calls the search query translation and returns the native query corresponding to universal query text
     * @param queryTitle
     * @return resultQueryText
     *
     */
    private String getSavedSearchQuery(String queryTitle) throws ServiceException, DataException
    {
        // Translation runs GET_NATIVE_QUERY on a throwaway service with its own binder. The
        // service replaces the QueryText local, so the same key is read back afterwards. An absent
        // or empty saved text skips translation and yields null.
        String resultQueryText = null;
        String queryText = getQueryText(queryTitle);
        if (queryText != null && queryText.length() > 0) {
            DataBinder queryBinder = new DataBinder();
            queryBinder.putLocal("QueryText", queryText);
            // The returned text is appended by selectDocumentsToMigrate and fetchSearchDetails
            // inside an And ((...)) clause of raw SQL, so it has to be a condition over the
            // Revisions, DocMeta, Documents and RevClasses join used there.
            queryBinder.putLocal("SearchEngineName", "DATABASE.METADATA");
            Service service = ObjectStorageUtils.createDummyService(queryBinder, m_workspace);
            service.executeServiceSimple("GET_NATIVE_QUERY");
            resultQueryText = queryBinder.getLocal("QueryText");
        }
        return resultQueryText;
    }

    /**
     * Gets a list of saved queries from pne_portal and keeps only the ones that pass validation.
     *
     */
    public void getSavedQueries() throws DataException, ServiceException
    {
        // Builds a filtered copy of the user's saved queries. Each row's text is test-translated
        // exactly as getSavedSearchQuery does, and only rows whose translation raises a
        // ServiceException are dropped; rows with empty query text are kept untranslated. The
        // result is published as OCISavedQueries.
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
        ResultSet rset = topicInfo.retrieveResultSet("SavedQueries", m_service);
        String queryText = null;
        // Validate the queries before we return to UI, remove the ones which fail validation.
        DataResultSet savedQueriesRset = (DataResultSet)rset;
        DataResultSet filteredRset = new DataResultSet();
        // Copying the field layout first lets whole row Vectors from the source be added below
        // without remapping columns.
        filteredRset.copyFieldInfo(savedQueriesRset);
        savedQueriesRset.first();
        while (savedQueriesRset.isRowPresent())
        {
            boolean copyRow = true;
            queryText = ResultSetUtils.getValue(savedQueriesRset, "queryText");
            if (queryText != null && queryText.length() > 0) {
                try {
                   DataBinder queryBinder = new DataBinder();
                   queryBinder.putLocal("QueryText", queryText);
                   queryBinder.putLocal("SearchEngineName", "DATABASE.METADATA");
                   Service service = ObjectStorageUtils.createDummyService(queryBinder, m_workspace);
                   service.executeServiceSimple("GET_NATIVE_QUERY");
                }
                catch (ServiceException e) {
                   Report.trace("ociobjectstorage", "Search query with title:" + queryText + " is not valid for migration criteria", null);
                   copyRow = false;
                }

            }
            if (copyRow) {
              Vector row = savedQueriesRset.getCurrentRowValues();
              filteredRset.addRow(row);
            }
            savedQueriesRset.next();
        }
        m_binder.addResultSet("OCISavedQueries", filteredRset);
    }

    /**
     * Runs the copy-to-drive migration jobs, either for all jobs or for the selected query title.
     *
     */
    public void prepareForCopyVerify() throws ServiceException, DataException
    {
        // With no SelectedQueryTitle, every job returned by QAllMigrationJobs is sent
        // OCI_CONTROL_MIGRATION_JOB with action run and CopyToDrive T, using one fresh binder per
        // job. With a title, only that job is sent the same request.
        String selectedQueryTitle = m_binder.getLocal("SelectedQueryTitle");
        if (selectedQueryTitle == null) {
           String m_allMigrationJobs = "QAllMigrationJobs";
           ResultSet jobsRset = m_workspace.createResultSet(m_allMigrationJobs, null);
           // No job rows means nothing to run, so the method returns before the cast and the
           // cursor walk.
           if (!jobsRset.isRowPresent()) {
             return;
           }
           DataResultSet drset = (DataResultSet)jobsRset;
           Properties rowProps = null;
           drset.first();
           while (drset.isRowPresent()) {
             rowProps = drset.getCurrentRowProps();
             DataBinder verifyBinder = new DataBinder();
             verifyBinder.putLocal("action", "run");
             verifyBinder.putLocal("CopyToDrive", "T");
             verifyBinder.putLocal("QueryTitle", (String)rowProps.get("QueryTitle"));
             Service service = ObjectStorageUtils.createDummyService(verifyBinder, m_workspace);
             service.executeServiceSimple("OCI_CONTROL_MIGRATION_JOB");
             drset.next();
          }
       }
       else {
         DataBinder verifyBinder = new DataBinder();
         verifyBinder.putLocal("action", "run");
         verifyBinder.putLocal("CopyToDrive", "T");
         verifyBinder.putLocal("QueryTitle", selectedQueryTitle);
         Service service = ObjectStorageUtils.createDummyService(verifyBinder, m_workspace);
         service.executeServiceSimple("OCI_CONTROL_MIGRATION_JOB");
       }
    }

    public void ociDeleteJobFailures() throws ServiceException, DataException {}

    public void ociRetrySingleDocument() throws ServiceException, DataException
    {
        m_binder.getLocal("dID");
        String queryTitle = m_binder.getLocal("QueryTitle");
        // Replays one failed document. The failedDuring code picks the preview action (M
        // migration, V verification, C cleanup, A abort), and OCI_PREVIEW_MIGRATION runs on a
        // service built around m_binder itself, so every request local, including dID and
        // QueryTitle, reaches ociPreviewAction. Any other code does nothing.
        String failedDuring = m_binder.getLocal("failedDuring");
        if (failedDuring.equalsIgnoreCase("M")) {
           m_binder.putLocal("action", "migration");
           Map map = new HashMap();
           map.put("QueryTitle", queryTitle);
           MapParameters params = new MapParameters(map);
           // For a migration retry, the job's CopyToDrive flag is read from the first column of
           // the first QMigrationJobCopyToDrive row and passed on as isCopy. migrateDocumentToOCI
           // reads isCopy to choose between writing to the media drive and uploading to OCI.
           String m_lookupdJobCopyToDrive = "QMigrationJobCopyToDrive";
           ResultSet jobsRset = m_workspace.createResultSet(m_lookupdJobCopyToDrive, params);
           String isCopyToDrive = jobsRset.getStringValue(0);
           m_binder.putLocal("isCopy", isCopyToDrive);
           Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
           service.executeServiceSimple("OCI_PREVIEW_MIGRATION");
        }
        else if (failedDuring.equalsIgnoreCase("V")) {
           m_binder.putLocal("action", "verification");
           Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
           service.executeServiceSimple("OCI_PREVIEW_MIGRATION");
        }
        else if (failedDuring.equalsIgnoreCase("C")) {
           m_binder.putLocal("action", "cleanup");
           Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
           service.executeServiceSimple("OCI_PREVIEW_MIGRATION");
        }
        else if (failedDuring.equalsIgnoreCase("A")) {
           m_binder.putLocal("action", "abort");
           Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
           service.executeServiceSimple("OCI_PREVIEW_MIGRATION");
        }
    }


   public void ociPreviewAction() throws ServiceException, DataException
   {
      // Dispatches one preview action to its document-level service, again sharing m_binder with
      // the dummy service. An action that matches none of the four names is ignored.
      String action = m_binder.getLocal("action");

      if (action.equalsIgnoreCase("migration")) {
        // m_binder carries xStorageRule OCIObjectStorageRule into the migration service. m_binder
        // is also the binder from which createDescriptorsForMoveStoreFile builds every target
        // descriptor.
        m_binder.putLocal("xStorageRule", "OCIObjectStorageRule");
        Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
        service.executeServiceSimple("MIGRATEDOCUMENTSTOOCI_MIGRATE");
      }
      else if ((action.equalsIgnoreCase("verification"))) {
        Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
        service.executeServiceSimple("VALIDATE_MIGRATED_DOCUMENT_INOCI");
      }
      else if ((action.equalsIgnoreCase("cleanup"))) {
        // Cleanup needs OriginalStorageRule. When the caller has not supplied it, it is taken from
        // the first column of the document's QdocHashesOCIdIDStorageRule row, which copyOrMoveFile
        // records when it inserts the hash row.
        if (m_binder.getLocal("OriginalStorageRule") == null) {
          Map map = new HashMap();
          map.put("dID", m_binder.getLocal("dID"));
          MapParameters params = new MapParameters(map);
          String m_lookupdIDStorageRule = "QdocHashesOCIdIDStorageRule";
          ResultSet jobsRset = m_workspace.createResultSet(m_lookupdIDStorageRule, params);
          String originalStorageRule = jobsRset.getStringValue(0);
          m_binder.putLocal("OriginalStorageRule", originalStorageRule);
        }
        Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
        service.executeServiceSimple("CLEANUP_MIGRATED_OCIDOCUMENTS");
      }
      else if ((action.equalsIgnoreCase("abort"))) {
        Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
        service.executeServiceSimple("ROLLBACK_MIGRATED_OCIDOCUMENT");
      }
  }

    /**
     * Control the migration job for selected query title based on action from UI.
     *
     */
    public void controlMigrationJob() throws ServiceException, DataException
    {
      // Phase and status are read before dispatch because the retry actions record them as the
      // previous phase and status; the other actions ignore them. An unknown action raises a
      // ServiceException only after both lookups have run.
      String action = m_binder.getLocal("action");
      String queryTitle = m_binder.getLocal("QueryTitle");
      String currentMigrationPhase = getCurrentMigrationPhase(queryTitle);
      String currentMigrationStatus = getCurrentMigrationStatus(queryTitle);
      switch (action)
      {
        case "new":
        startMigrationJob();
        break;
        case "truncate":
        truncateMigrationJob();
        break;
        case "retryFailures":
        retryFailures(queryTitle, currentMigrationPhase, currentMigrationStatus);
        break;
        case "retryAbortFailures":
        retryAbortFailures(queryTitle, currentMigrationPhase, currentMigrationStatus, false);
        break;
        case "retryAbortFailuresIgnoreErrors":
        retryAbortFailures(queryTitle, currentMigrationPhase, currentMigrationStatus, true);
        break;
        case "migrate":
        // Job codes set here and decoded by loadOciMigrationData: phases are M migration, V
        // verification, C cleanup, R retry, A abort and S success; statuses are N pending, R
        // running, D done, P paused and O stopped.
        updateJobPhaseAndStatus(queryTitle, "M", "R");
        break;
        case "verify":
        updateJobPhaseAndStatus(queryTitle, "V", "R");
        // Starting verification records VerificationStartTime with the current ODBC timestamp, in
        // a separate transaction after the phase change.
        updateJobStatusAndTime("UOCIMigrationVerificationStartTime", queryTitle, "ignored", "VerificationStartTime");
        break;
        case "delete":
        deleteMigrationJob(queryTitle);
        break;
        case "purge":
        case "clean":
        case "cleanup":
        // Cleanup runs three statements in order, each committed separately: the storage-rule
        // update for the job, the phase change to C with status R, then CleanupStartTime. If a
        // later statement fails, the earlier ones stay committed.
        Map map = new HashMap();
        map.put("QueryTitle", queryTitle);
        executeQuery("UMigrationJobsStorageRuleForCleanup", map);
        updateJobPhaseAndStatus(queryTitle, "C", "R");
        updateJobStatusAndTime("UOCIMigrationCleanupStartTime", queryTitle, "ignored", "CleanupStartTime");
        break;
        case "abort":
        updateJobPhaseAndStatus(queryTitle, "A", "R");
        break;
        case "run":
        case "resume":
        // run and resume both set status R without touching the phase, so a paused or stopped job
        // continues in the phase it was in.
        updateJobStatus("UMigrationJobStatus", queryTitle, "R");
        break;
        case "pause":
        updateJobStatus("UMigrationJobStatus", queryTitle, "P");
        break;
        case "stop":
        updateJobStatus("UMigrationJobStatus", queryTitle, "O");
        break;
        default:
        throw new ServiceException("Invalid migration action specified");
      }
    }

    /**
     * Gets current migration phase
     * @param queryTitle
     * @return migration phase, or empty string
     *
     */
    private String getCurrentMigrationPhase(String queryTitle) throws DataException
    {
       // Returns the first column of the first QMigrationJobPhaseStatus row, or an empty string
       // when the job has no row, so callers can compare the result without a null check.
       Map map = new HashMap();
       map.put("QueryTitle", queryTitle);
       MapParameters params = new MapParameters(map);
       ResultSet jobsRset = m_workspace.createResultSet("QMigrationJobPhaseStatus", params);
       return jobsRset.isRowPresent() ? jobsRset.getStringValue(0) : "";
    }

    /**
     * Gets previous migration phase
     * @param queryTitle
     * @return previous migration phase, or empty string
     *
     */
    private String getPreviousMigrationPhase(String queryTitle) throws DataException
    {
       // Same shape as getCurrentMigrationPhase, over QMigrationJobPreviousPhase. retryFailures
       // reads it when a job is already in the retry phase.
       Map map = new HashMap();
       map.put("QueryTitle", queryTitle);
       MapParameters params = new MapParameters(map);
       ResultSet jobsRset = m_workspace.createResultSet("QMigrationJobPreviousPhase", params);
       return jobsRset.isRowPresent() ? jobsRset.getStringValue(0) : "";
    }

    /**
     * Gets previous migration status
     * @param queryTitle
     * @return previous migration status, or empty string
     *
     */
    private String getPreviousMigrationStatus(String queryTitle) throws DataException
    {
       // Same shape again, over QMigrationJobPreviousStatus. It supplies the previous status kept
       // across repeated retries.
       Map map = new HashMap();
       map.put("QueryTitle", queryTitle);
       MapParameters params = new MapParameters(map);
       ResultSet jobsRset = m_workspace.createResultSet("QMigrationJobPreviousStatus", params);
       return jobsRset.isRowPresent() ? jobsRset.getStringValue(0) : "";
    }

     /**
     * Gets current migration status
     * @param queryTitle
     * @return migration status, or empty string
     *
     */
    private String getCurrentMigrationStatus(String queryTitle) throws DataException
    {
       // Reads the job status through QMigrationJobStatus; an empty string means no job row for
       // the title.
       Map map = new HashMap();
       map.put("QueryTitle", queryTitle);
       MapParameters params = new MapParameters(map);
       ResultSet jobsRset = m_workspace.createResultSet("QMigrationJobStatus", params);
       return jobsRset.isRowPresent() ? jobsRset.getStringValue(0) : "";
    }

    /**
     * Executes a named query inside a transaction.
     * @param query
     * @param parameters
     * @return rowsAffected
     *
     */
    public long executeQuery(String query, Map parameters) throws ServiceException, DataException
    {
      // The transaction commits only when execute returns. If execute throws, isSuccessUpdate
      // stays false, finally rolls back, and the exception propagates to the caller. The return
      // value is the workspace's affected-row count.
      MapParameters insertJobParams = new MapParameters(parameters);
      boolean isSuccessUpdate = false;
      long rowsAffected;
      m_workspace.beginTranEx(4);
      try {
        rowsAffected = m_workspace.execute(query, insertJobParams);
        isSuccessUpdate = true;
      }
      finally {
        finishTran(isSuccessUpdate, m_workspace);
      }
      return rowsAffected;
    }

    /**
     * Executes a sql snippet inside a transaction.
     * @param query
     * @return rowsAffected
     *
     */
    public long executeSQL(String query) throws ServiceException, DataException
    {
      // Same commit-or-rollback pattern as executeQuery, but for literal SQL text.
      // selectDocumentsToMigrate builds that text with its own quoting.
      boolean isSuccessUpdate = false;
      long rowsAffected;
      m_workspace.beginTranEx(4);
      try {
        rowsAffected = m_workspace.executeSQL(query);
        isSuccessUpdate = true;
      }
      finally {
        finishTran(isSuccessUpdate, m_workspace);
      }
      return rowsAffected;
    }

    /**
     * Starts a migration job.
     * @throws ServiceException, DataException
     */
    public void startMigrationJob() throws ServiceException, DataException
    {
      // Documents are queued before the job row exists, each step in its own transaction, so the
      // count inserted by selectDocumentsToMigrate becomes NumberOfDocuments. If the job insert
      // then fails, the queued OCIJobStatus rows stay committed under the new job id.
      String queryTitle = m_binder.getLocal("SelectedSavedSearchQuery");
      String jobId = getJobId(queryTitle);
      long documentsToMigrate = selectDocumentsToMigrate(queryTitle, jobId);

      Map jobsInsertParams = new HashMap();
      // The job row is keyed by the generated id, for example Finance_3. OriginalQueryTitle keeps
      // the saved search title, which getJobId filters on.
      jobsInsertParams.put("QueryTitle", jobId);
      jobsInsertParams.put("OriginalQueryTitle", queryTitle);
      jobsInsertParams.put("NumberOfDocuments", Long.toString(documentsToMigrate));
      jobsInsertParams.put("JobStatus", "R");
      jobsInsertParams.put("MigrationPhase", "M");
      jobsInsertParams.put("CopyToDrive", m_binder.getLocal("CopyToDrive"));
      jobsInsertParams.put("MigrationStartTime", getCurrentDate());
      executeQuery("IOCIMigrationJobsInitial", jobsInsertParams);
     }

    /**
     * Gets current date.
     * @return curDate
     *
     */
    private String getCurrentDate()
    {
      // Every time column and every LastUpdatedTime local in this class uses this ODBC-formatted
      // form of the current server time.
      Date dte = new Date();
      return LocaleUtils.formatODBC(dte);
    }

    /**
     * Gets current JobID by appending the queryTitle with counter.
     * @param queryTitle
     * @return jobId
     *
     */
    private String getJobId(String queryTitle) throws DataException
    {
      // Existing ids for the title are fetched once, then suffixes 1, 2, 3 and so on are probed
      // until one is absent. With Finance_1 and Finance_2 present the result is Finance_3; with
      // only Finance_2 present it is Finance_1, so a deleted low number is reused.
      Map map = new HashMap();
      map.put("OriginalQueryTitle", queryTitle);
      MapParameters params = new MapParameters(map);
      ResultSet rsJobIds = m_workspace.createResultSet("QOciMigrationJobIDs", params);
      int id = 1;
      while (true) {
        String jobId = queryTitle + "_" + id;
        String value = ResultSetUtils.findValue(rsJobIds, "QueryTitle", jobId, "QueryTitle");
        if (value == null) {
          return jobId;
        }
        id++;
      }
    }

     /**
     * Truncates a migration job.
     * @throws ServiceException, DataException
     */
    public void truncateMigrationJob() throws ServiceException, DataException
    {
       // Runs DTruncateOCIJobs for the job named by the QueryTitle local, in a single transaction.
       Map jobDetails = new HashMap();
       jobDetails.put("QueryTitle", m_binder.getLocal("QueryTitle"));
       executeQuery("DTruncateOCIJobs", jobDetails);
    }

    /**
     * Deletes a migration job.
     * @param queryTitle
     * @throws ServiceException, DataException
     */
    public void deleteMigrationJob(String queryTitle) throws ServiceException, DataException
    {
       // Per-document status rows are removed before the job row, each in its own transaction.
       // Both statements are keyed by the QueryTitle local of m_binder.
       Map jobDetails = new HashMap();
       jobDetails.put("QueryTitle", m_binder.getLocal("QueryTitle"));
       executeQuery("DOCIJobsStatusForJob", jobDetails);
       executeQuery("DOCIJob", jobDetails);
    }


    /**
     * Retry the documents which failed during migration.
     * @param queryTitle, currentMigrationPhase, currentStatus
     * @throws ServiceException, DataException
     */
    public void retryFailures(String queryTitle, String currentMigrationPhase, String currentStatus)
            throws ServiceException, DataException
    {
      // When the job is already in retry phase R, the stored previous phase and status are kept
      // instead of recording R, so repeated retries still point back to the real phase. Example: a
      // job in V with status D becomes R with previous V and D; retrying again while in R keeps V
      // and D.
      boolean isAlreadyInRetryPhase = "R".equalsIgnoreCase(currentMigrationPhase);

      Map migrationPhaseMap = new HashMap();
      migrationPhaseMap.put("QueryTitle", queryTitle);
      migrationPhaseMap.put("MigrationPhase", "R");
      migrationPhaseMap.put("JobStatus", "R");

      migrationPhaseMap.put("PreviousMigrationPhase", isAlreadyInRetryPhase ? getPreviousMigrationPhase(queryTitle) : currentMigrationPhase);
      migrationPhaseMap.put("PreviousJobStatus", isAlreadyInRetryPhase ? getPreviousMigrationStatus(queryTitle) : currentStatus);
      migrationPhaseMap.put("LastUpdatedTime", getCurrentDate());

      // The same parameter map feeds four updates, one per document stage and one for the job row,
      // each committed on its own.
      executeQuery("UOciMigrationRetryFailure", migrationPhaseMap);
      executeQuery("UOciVerificationRetryFailure", migrationPhaseMap);
      executeQuery("UOciCleanupRetryFailure", migrationPhaseMap);
      executeQuery("UMigrationJobsRetryFailures", migrationPhaseMap);
    }

    /**
     * Retry the documents which failed to Abort.
     * @param queryTitle, currentMigrationPhase, currentStatus, ignoreErrors
     * @throws ServiceException, DataException
     */
    public void retryAbortFailures(String queryTitle, String currentMigrationPhase, String currentStatus, boolean ignoreErrors)
            throws ServiceException, DataException
    {
      // Abort retries always record A as the previous phase and the current status as the previous
      // status. ignoreErrors only switches the document-level statement to its IgnoreError
      // variant; afterwards the job row is set to phase R and status R.
      Map migrationPhaseMap = new HashMap();
      migrationPhaseMap.put("QueryTitle", queryTitle);
      migrationPhaseMap.put("MigrationPhase", "R");
      migrationPhaseMap.put("JobStatus", "R");

      migrationPhaseMap.put("PreviousMigrationPhase", "A");
      migrationPhaseMap.put("PreviousJobStatus", currentStatus);
      migrationPhaseMap.put("LastUpdatedTime", getCurrentDate());

      executeQuery(ignoreErrors ? "UOciAbortRetryFailureIgnoreError" : "UOciAbortRetryFailure", migrationPhaseMap);
      executeQuery("UMigrationJobsRetryFailures", migrationPhaseMap);
    }

     /**
     * Updates job phase and status.
     * @param queryTitle, phase, status
     * @throws DataException, ServiceException
     */
    public void updateJobPhaseAndStatus(String queryTitle, String phase, String status)
            throws DataException, ServiceException
    {
      // Sets MigrationPhase and JobStatus together through UMigrationJobsGeneric, in one
      // transaction.
      Map migrationPhaseMap = new HashMap();
      migrationPhaseMap.put("QueryTitle", queryTitle);
      migrationPhaseMap.put("MigrationPhase", phase);
      migrationPhaseMap.put("JobStatus", status);
      executeQuery("UMigrationJobsGeneric", migrationPhaseMap);
    }

     /**
     * Updates job status and sets the given time field to the current date.
     * @param query, queryTitle, status, fieldToUpdate
     * @throws DataException, ServiceException
     *
     */
    private void updateJobStatusAndTime(String query, String queryTitle, String status, String fieldToUpdate)
            throws DataException, ServiceException
    {
      // fieldToUpdate is used as the parameter name, so it must match the placeholder of the named
      // query, as VerificationStartTime and CleanupStartTime do for their queries.
      Map migrationPhaseMap = new HashMap();
      migrationPhaseMap.put("QueryTitle", queryTitle);
      migrationPhaseMap.put("JobStatus", status);
      migrationPhaseMap.put(fieldToUpdate, getCurrentDate());
      executeQuery(query, migrationPhaseMap);
    }

     /**
     * Updates job status
     * @param query, queryTitle, status
     * @throws DataException, ServiceException
     *
     */
    public void updateJobStatus(String query, String queryTitle, String status)
            throws DataException, ServiceException
    {
      // Changes only JobStatus through the named query and leaves the phase as it is.
      Map migrationPhaseMap = new HashMap();
      migrationPhaseMap.put("QueryTitle", queryTitle);
      migrationPhaseMap.put("JobStatus", status);
      executeQuery(query, migrationPhaseMap);
    }

     /**
     * Selects Documents to migrate based on saved query and queues up the document into OCIJobStatus table
     * @param queryTitle, jobId
     * @return rowsAffected
     * @throws DataException, ServiceException
     *
     */
    public long selectDocumentsToMigrate(String queryTitle, String jobId) throws ServiceException, DataException
    {
      String resultQueryText = getSavedSearchQuery(queryTitle);
      // The inner select returns the dDocName values of primary rows in the four-table join. The
      // saved search condition, when present, is ANDed inside double parentheses so that any OR
      // terms in it stay grouped.
      String selectDdocName = " SELECT Revisions.dDocName FROM Revisions, DocMeta, Documents, RevClasses WHERE Revisions.dID=DocMeta.dID And " +
                         "Revisions.dID=Documents.dID And Revisions.dDocName = RevClasses.dDocName And dIsPrimary = 1";
      if (resultQueryText != null) {
        String queryTextSQL = " And (("+ getSavedSearchQuery(queryTitle) + "))";
        selectDdocName = selectDdocName + queryTextSQL;
      }

      // The insert queues every revision whose dDocName is in the inner set, not only the matching
      // revision, with N for the three stage statuses. It skips revisions that already have a
      // primaryFile hash row or are already queued in any job. Quotes in the job id are doubled
      // for the SQL literal: Bob's_1 becomes 'Bob''s_1'.
      String insertQuery = "INSERT INTO OCIJobStatus(dID, MigrationStatus, VerificationStatus, CleanupStatus, QueryTitle) SELECT Revisions.dID, 'N', 'N', 'N', '" + jobId.replace("'", "''")
          + "' FROM Revisions  WHERE Revisions.dDocName IN (" + selectDdocName + ")"
          + " AND NOT EXISTS (select 1 from OCIDocHashes H where H.dID = Revisions.dID AND H.dRenditionId = 'primaryFile')"
          + " AND NOT EXISTS (select 1 from OCIJobStatus JS where JS.dID = Revisions.dID)";
      return executeSQL(insertQuery);
    }

    /**
     * Starts the migration worker threads and waits for them to finish.
     * @throws DataException, ServiceException
     *
     */
    public void ociMigrateData() throws ServiceException, DataException
    {
      // The per-node worker count defaults to 2 and is capped at 10. A value of 0 starts no
      // threads and the method returns at once. Every worker receives the same m_workspace
      // instance.
      int ociMigrationWorkerThreadsPerNode = SharedObjects.getEnvironmentInt("OciMigrationWorkerThreadsPerNode", 2);
      if (ociMigrationWorkerThreadsPerNode > 10)
      {
        ociMigrationWorkerThreadsPerNode = 10;
      }
      Thread[] migrationThreads = new Thread[ociMigrationWorkerThreadsPerNode];
      int threadCount = 0;
      for (threadCount = 0; threadCount < ociMigrationWorkerThreadsPerNode; threadCount++)
      {
        OciMigrationThread ociMigrationThread = new OciMigrationThread(m_workspace);
        // Each thread name is the shared prefix plus a dot and its index, for example prefix.0 and
        // prefix.1 for two workers.
        migrationThreads[threadCount] = new Thread(ociMigrationThread, ObjectStorageConstants.OCI_MIGRATION_THREAD_NAME + "." + threadCount);
        migrationThreads[threadCount].start();
      }

      // The request waits for each worker in turn. An interrupt while joining one worker is
      // logged, and the loop moves to the next thread without waiting further for that one.
      for (threadCount = 0; threadCount < ociMigrationWorkerThreadsPerNode; threadCount++)
      {
        try
        {
          if (migrationThreads[threadCount] != null)
          {
            migrationThreads[threadCount].join();
          }
        }
        catch (InterruptedException exception)
        {
          Report.error("ociobjectstorage", "Interrupted while waiting for ipm migration threads to join.", exception);
        }
      }

    }

    /**
     * Verification of the document which got migrated.
     * @throws ServiceException, DataException
     *
     */
    @IdcServiceAction
    public void verifyMigratedDocument() throws ServiceException, DataException
    {
      // Verification runs two passes over the document named by dID and its DOC_INFO set. First,
      // every stored hash object is fetched from OCI and its MD5 compared; then each rendition
      // slot is checked. The first failure ends with VerificationStatus F, FailureCode V and a
      // FailureMessage; success sets S and switches the storage rule.
      String dID = m_binder.getLocal("dID");
      DataResultSet docInfoRs = (DataResultSet) m_binder.getResultSet("DOC_INFO");
      boolean isMatch = false;

      Map map = new HashMap();
      map.put("dID", dID);
      MapParameters params = new MapParameters(map);
      String m_lookupHashdIDList = "QdocHashesOCIdIDList";
      ResultSet rset = m_workspace.createResultSet(m_lookupHashdIDList, params);
      boolean isError = false;
      // Verify the checksum of all the objects in OCI
      if (rset.isRowPresent())
      {
         rset.first();
         do {
              String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
              String Hash = ResultSetUtils.getValue(rset, "Hash");
              String Md5Hash = ResultSetUtils.getValue(rset, "Md5Hash");
              // An object name is the SHA-256 hash, a dash and dCheckinID. dCheckinID is the dID
              // of the revision whose upload created the object, so revisions sharing content
              // verify against the same object.
              String objectName = Hash + "-" + dCheckinID;
              ObjectStorageObject objFromOCI = null;
              try {
                   objFromOCI = getObjectFromOCI(objectName);
              }
              catch(Exception ex) {
                  m_binder.putLocal("FailureMessage", "Verification error when trying to fetch Object " + objectName + " from OCI");
                  isError = true;
                  break;
              }
              String md5HashForComparision = objFromOCI.getMD5();
	      // The stored MD5 is hex text while the OCI object reports base64, so the hex form is
	      // converted before comparing. A 32-character hex MD5 is 16 bytes, which gives a
	      // 24-character base64 string.
	      String sourceChecksumBase64Encoded = LibraryServerIOUtilities.convertHexEncodedToBase64Encoded(Md5Hash);
	      if (!sourceChecksumBase64Encoded.equals(md5HashForComparision)) {
                  m_binder.putLocal("FailureMessage",
                   "Verification error for File " + dID + "And Rendition " + ResultSetUtils.getValue(rset, "dRenditionId"));
                  isError = true;
                  break;
              }
              Report.trace("ociobjectstorage", "$$$$ Inside verification and source md5 is "+sourceChecksumBase64Encoded+" md5ForComparision is "+md5HashForComparision+" for objectName "+objectName, null);
          }
          while (rset.next());
      }

      if (isError) {
         m_binder.putLocal("VerificationStatus", "F");
         m_binder.putLocal("FailureCode", "V");
         m_binder.putLocal("LastUpdatedTime", getCurrentDate());
         return;
      }

      // Verify the renditions and attachments.
      // We should not be using exact counts for attachments as some of them can be added/deleted over the life cycle of the document.
      int count = 1;
      String renFlag;
      int i = 0;
      // Slots dRendition1 through dRendition{m_maxNum} of DOC_INFO are visited, with count always
      // equal to i + 1. A blank flag skips the slot, flag D takes the attachment path with its
      // manifest, and any other flag is checked as a single rendition object.
      while (i < AdditionalRenditions.m_maxNum)
      {
        renFlag = ResultSetUtils.getValue(docInfoRs, "dRendition" + count);
        if (renFlag != null && renFlag.trim().length() != 0)
        {
          if (renFlag != null && renFlag.trim().equalsIgnoreCase("D"))
          {
            String renditionId = "rendition:" + renFlag;
            boolean attachmentsPresent = false;
            String extRenditionName = null;
            String extRenditionPath = null;
            // getDocFormats is run so that the manifest and SystemRenditions result sets can be
            // read from m_binder below. Either set may be absent, and an absent set is skipped.
            PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
            String[] resultSets =
            { "manifest" , "SystemRenditions" };
            for (int j = 0; j < resultSets.length; j++)
            {
              DataResultSet set = (DataResultSet) m_binder.getResultSet(resultSets[j]);
              if (set != null)
              {
                attachmentsPresent = true;
                int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionPath");
                int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionName");
                set.first();
                while (set.isRowPresent())
                {
                  List<String> row = set.getCurrentRowAsList();
                  extRenditionPath = row.get(extRenditionPathIndx);
                  extRenditionName = row.get(extRenditionNameIndx);
                  //check if rendition is migrated
                  String m_lookupRendMetadata = "QRenditionMetadataExtRendNameOCI";
                  Map lookupRendMap = new HashMap();
                  lookupRendMap.put("dID", dID);
                  lookupRendMap.put("extRenditionName", extRenditionName);
                  MapParameters lookupRendParams = new MapParameters(lookupRendMap);
                  ResultSet rendRset = m_workspace.createResultSet(m_lookupRendMetadata, lookupRendParams);
                  // A rendition with a metadata row was stored with a recorded MD5 and ObjectName,
                  // so it gets the full checksum comparison. A rendition without a row but with a
                  // non-empty path is only checked for existence, under the object name derived
                  // from its descriptor.
                  if (rendRset.isRowPresent()) {
                     String Md5Hash = ResultSetUtils.getValue(rendRset, "Md5Hash");
                     String objectName = ResultSetUtils.getValue(rendRset, "ObjectName");
                     ObjectStorageObject objFromOCI = null;
                     try {
                          objFromOCI = getObjectFromOCI(objectName);
                     }
                     catch(Exception ex) {
                         m_binder.putLocal("FailureMessage", "Verification error when trying to fetch " + objectName + " Object from OCI");
                         isError = true;
                         break;
                     }
                     String md5HashForComparision = objFromOCI.getMD5();
                     String sourceChecksumBase64Encoded = LibraryServerIOUtilities.convertHexEncodedToBase64Encoded(Md5Hash);
                     if (!sourceChecksumBase64Encoded.equals(md5HashForComparision)) {
                        m_binder.putLocal("FailureMessage", "Verification error for File " + dID + "And Rendition " + extRenditionName);
                        isError = true;
                        break;
                     }
                     Report.trace("ociobjectstorage", "$$$$ Inside verification for Rendition and source md5 is "+sourceChecksumBase64Encoded+" md5ForComparision is "+md5HashForComparision+" for objectName "+objectName, null);
                  }
                  else {
                     FileStoreProvider m_fileStore = m_service.m_fileStore;
                     // The descriptor is built from m_binder, so RenditionId, extRenditionPath and
                     // extRenditionName are placed there first. These locals stay set after the
                     // loop.
                     m_binder.putLocal("RenditionId", renditionId);
                     if (extRenditionPath != null && extRenditionPath.trim().length() != 0)
                     {
                       m_binder.putLocal("extRenditionPath", extRenditionPath);
                       m_binder.putLocal("extRenditionName", extRenditionName);
                       IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
                       descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
                       String objectName = ObjectStorageUtils.getObjectName(descriptor);
                       boolean objectExists = objectExistsInOCI(objectName);
                       Report.trace("ociobjectstorage", "$$$$ Inside verification for Zip Rendition and checking if objectName "+objectName+" exists", null);
                       if (!objectExists) {
                          m_binder.putLocal("FailureMessage", "Verification error for File " + dID + "And Rendition " + extRenditionName);
                          isError = true;
                          break;
                       }
                     }
                  }
                  set.next();
                }
                // An inner failure ends the scan of this result set and the for loop. The manifest
                // check and later slots can still run, and the isError test after the outer loop
                // decides the outcome.
                if (isError) {
                   break;
                }
              }
            }
            // A present attachment set means the slot also owns a manifest object, built with
            // extRenditionPath manifest.hda and name manifest, and that object has to exist in
            // OCI.
            if (attachmentsPresent)
            {
              FileStoreProvider m_fileStore = m_service.m_fileStore;
              m_binder.putLocal("RenditionId", renditionId);
              m_binder.putLocal("extRenditionPath", "manifest.hda");
              m_binder.putLocal("extRenditionName", "manifest");
              IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
              descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
              String objectName = ObjectStorageUtils.getObjectName(descriptor);
              Report.trace("ociobjectstorage", "$$$$ Inside verification for manifest and checking if objectName "+objectName+" exists", null);
              boolean objectExists = objectExistsInOCI(objectName);
              if (!objectExists) {
                 m_binder.putLocal("FailureMessage", "Verification error for File " + dID + "And manifest.hda Rendition");
                 isError = true;
                 break;
              }
            }
         }
         else {
           // Other flags map to RenditionId rendition:<flag>, and only the existence of the object
           // named by that descriptor is checked.
           String renditionId = "rendition:" + renFlag;
           FileStoreProvider m_fileStore = m_service.m_fileStore;
           m_binder.putLocal("RenditionId", renditionId);
           IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
           descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
           String objectName = ObjectStorageUtils.getObjectName(descriptor);
           Report.trace("ociobjectstorage", "$$$$ Inside verification for non-zip Rendition and checking if objectName "+objectName+" exists", null);
           boolean objectExists = objectExistsInOCI(objectName);
           if (!objectExists) {
              m_binder.putLocal("FailureMessage", "Verification error for File " + dID + "And Object " + objectName);
              isError = true;
              break;
           }
         }
       }

       i = i + 1;
       count = count + 1;
     }

     if (isError) {
        m_binder.putLocal("FailureCode", "V");
        m_binder.putLocal("VerificationStatus", "F");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        return;
      }
      // Only a document that passes both passes has its failure locals cleared and its storage
      // rule set to OCIObjectStorageRule. The failure paths leave the rule unchanged.
      isMatch = true;
      if (isMatch) {
         m_binder.putLocal("FailureCode", "");
         m_binder.putLocal("FailureMessage", "");
         m_binder.putLocal("VerificationStatus", "S");
         m_binder.putLocal("LastUpdatedTime", getCurrentDate());
         ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
      }
    }

    /**
     * Loads Failure data for UI
     * @throws ServiceException, DataException
     *
     */
     public void loadOciMigrationFailuresData() throws ServiceException, DataException
     {
       // The job title list is always published as QueryTitles. When a QueryTitle is given, phase
       // details, the failure count and one page of failed documents are added.
       String queryTitle = m_binder.getAllowMissing("QueryTitle");
       ResultSet rsQueryTitles = m_workspace.createResultSet("QOciMigrationJobQueryTitles", null);
       DataResultSet dSet = new DataResultSet();
       if (rsQueryTitles != null) {
        dSet.copy(rsQueryTitles);
        m_binder.addResultSet("QueryTitles", dSet);
       }
       if (queryTitle != null) {
        m_binder.putLocal("ChosenJob", queryTitle);
        m_binder.putLocal("MigrationPhase", getCurrentMigrationPhase(queryTitle));
        String previousMigrationPhase = getPreviousMigrationPhase(queryTitle);
        if (previousMigrationPhase == null) {
          previousMigrationPhase = "";
        }
        m_binder.putLocal("PreviousMigrationPhase", previousMigrationPhase);
        m_binder.putLocal("RunningJob", queryTitle);

        Map map = new HashMap();
        map.put("QueryTitle", queryTitle);
        MapParameters queryMapParams = new MapParameters(map);
        ResultSet rsQueryTitleFailuresCount = m_workspace.createResultSet("QOciJobFailuresQueryTitle", queryMapParams);
        // TotalFailures is taken as text from the first column and then parsed as an int for
        // paging, so a non-numeric count raises NumberFormatException.
        m_binder.putLocal("TotalFailures", rsQueryTitleFailuresCount.getStringValue(0));
        int totalFailures = Integer.parseInt(rsQueryTitleFailuresCount.getStringValue(0));

        // Pages hold 30 rows starting at startRow, which defaults to 0. hasMoreResults is 1 when
        // another page remains: with 75 failures, startRow 30 gives 60 < 75, so 1; startRow 60
        // gives 90 < 75, which is false, so 0.
        int startRow = NumberUtils.parseInteger(m_binder.getLocal("startRow"), 0);
        int maxQueryRows = 30;
        // The clause picks documents that failed in any of the four stages for this job. Single
        // quotes in the title are doubled because the clause is passed as SQL text to
        // createResultSetSQL.
        m_binder.putLocal("FailedMigrationAdditionalWhereClause",
                         "where (MigrationStatus='F' or VerificationStatus='F' or CleanupStatus = 'F' or AbortStatus = 'F' ) AND QueryTitle = '" + queryTitle.replace("'", "''") + "'");
        m_binder.putLocal("dataSource", "FailedJobDocs");
        m_binder.putLocal("startRow", Integer.toString(startRow));
        m_binder.putLocal("MaxQueryRows", Integer.toString(maxQueryRows));
        m_binder.putLocal("resultName", "FailedDocs");
        m_service.createResultSetSQL();
        DataResultSet failedDocs = (DataResultSet)m_binder.getResultSet("FailedDocs");

        failedDocs.first();
        while (failedDocs.isRowPresent())
        {
           // LastUpdatedTime is rewritten in place as yyyy-MM-dd HH:mm:ss text in the user's time
           // zone.
           String lastupdatedtime = formatDate(failedDocs.getDateValueByName("LastUpdatedTime"));
           failedDocs.setCurrentValue(failedDocs.getFieldInfoIndex("LastUpdatedTime"), lastupdatedtime);
           failedDocs.next();
        }
         m_binder.putLocal("hasMoreResults", (startRow + maxQueryRows) < totalFailures ? "1" : "0");
      }

    }

     /**
     * Checks whether the primary file still exists in its original storage, switching the storage rule
     * to the original one for the check and back to OCIObjectStorageRule afterwards.
     * @param dID
     * @return exists
     * @throws ServiceException, DataException
     *
     */
    private boolean docExists(String dID)
             throws ServiceException, DataException
    {
       // Answers whether the primary file is still in the document's original storage. The storage
       // rule is switched back to the recorded original, DOC_INFO is reloaded, and the file store
       // is asked. The rule is reset to OCIObjectStorageRule on both exits; an exception during
       // the check is traced and reported as still existing.
       Map map = new HashMap();
       map.put("dID", dID);
       boolean exists = true;
       MapParameters params = new MapParameters(map);
       String m_lookupdIDStorageRule = "QdocHashesOCIdIDStorageRule";
       ResultSet jobsRset = m_workspace.createResultSet(m_lookupdIDStorageRule, params);
       String originalStorageRule = jobsRset.getStringValue(0);
       m_binder.putLocal("OriginalStorageRule", originalStorageRule);
       changeStorageRule();

       m_binder.addResultSet("DOC_INFO", m_workspace.createResultSet("QdocInfo", m_binder));
       // xStorageRule and dExtension are resolved through getAllowMissing and stored as locals
       // before the primaryFile descriptor is built.
       m_binder.putLocal("xStorageRule", m_binder.getAllowMissing("xStorageRule"));
       m_binder.putLocal("dExtension", m_binder.getAllowMissing("dExtension"));
       m_binder.putLocal("RenditionId", "primaryFile");
       try
       {
         FileStoreProvider m_fileStore = m_service.m_fileStore;
         IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
         descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
         exists = m_service.m_fileUtils.fileExists(descriptor, m_service);
	 }
	 catch (Exception ex) {
             Report.trace("ociobjectstorage", "Issue when we try to check if file exists for cleanup", null);
             ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
             return exists;
         }
         ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
         // DOC_INFO is removed only on this path; after an exception the reloaded set stays in
         // m_binder.
         m_binder.removeResultSet("DOC_INFO");
         return exists;
    }

    /**
     * Loads preview data for UI
     * @throws ServiceException, DataException
     *
     */
    public void loadOciMigrationPreviewData() throws ServiceException, DataException
    {
       // Picks the next preview step for one dID. No OCIDocHashes row means migration; hash rows
       // without a verified marker mean verification; a verified document whose original primary
       // file still exists means cleanup. A verified document without that file gets only the
       // label Document Cleaned up. and no action.
       String dID = m_binder.getLocal("dID") ;

       if (dID != null) {
         // Check if Doc exists.
         ResultSet docInforset = m_workspace.createResultSet("QdocInfo", m_binder);
         // A missing revision sets IncorrectId, and a service exception is created through the
         // service with the csUnableToGetRevInfo key.
         if (docInforset == null || docInforset.isEmpty())
         {
            m_binder.putLocal("IncorrectId", "True") ;
            m_service.createServiceException(null, "!csUnableToGetRevInfo");
         }

         Map map = new HashMap();
         map.put("dID", dID);
         MapParameters params = new MapParameters(map);
         String m_lookupHashdIDList = "QdocHashesOCIdIDList";
         ResultSet rset = m_workspace.createResultSet(m_lookupHashdIDList, params);
         if (rset.isRowPresent())
         {
            ResultSet docHashesVerifiedRset = m_workspace.createResultSet("QDocMetaDocHashesVerified", new MapParameters(map));
            if (docHashesVerifiedRset.isRowPresent()) {
              // check if doc exists in local drive - if not, set label to cleaned up and dont do any action
              if (!docExists(dID)) {
                   m_binder.putLocal("PhasePreview", "Document Cleaned up.");
              }
              else {
                   m_binder.putLocal("PhasePreview", "Document Verified.");
                   m_binder.putLocal("action", "cleanup");
                   m_binder.putLocal("actionLabel", "Preview Cleanup");
              }
            }
            else {
               // Display Documents migrated
               m_binder.putLocal("PhasePreview", "Document Migrated.");
               m_binder.putLocal("action", "verification");
               m_binder.putLocal("actionLabel", "Preview Verification");
            }
            m_binder.putLocal("ExistingId", dID);
         }
         else {
            m_binder.putLocal("PhasePreview", "Document yet to be Migrated.");
            m_binder.putLocal("action", "migration");
            m_binder.putLocal("actionLabel", "Preview Migration");
            m_binder.putLocal("NewId", dID);
         }
         m_binder.putLocal("Checked", "T");
      }
      else {
        m_binder.putLocal("EmptyId", "T");
      }

    }

    /**
     * Fetches search details and returns search information.
     * @throws ServiceException, DataException
     *
     */
    public void fetchSearchDetails() throws ServiceException, DataException
    {
      // GET_SEARCH_RESULTS runs on a service that wraps m_binder, so its results land in the
      // request binder. The count that follows is computed separately in SQL.
      String queryTitle = m_binder.getLocal("SavedSearchQuery");
      String queryText = getQueryText(queryTitle);
      m_binder.putLocal("QueryText", queryText);
      m_binder.putLocal("SearchQueryFormat", "UNIVERSAL");
      Service service = ObjectStorageUtils.createDummyService(m_binder, m_workspace);
      service.executeServiceSimple("GET_SEARCH_RESULTS");

      // The count applies the same exclusions as the queuing insert, existing primaryFile hash
      // rows and already queued revisions, and also requires xStorageRule other than
      // OCIObjectStorageRule. It counts joined primary revisions rather than every revision of a
      // matching dDocName, so it can differ from the number later queued.
      String sql = "SELECT count(*) AS COUNT FROM Revisions, DocMeta, Documents, RevClasses "
	          + " WHERE Revisions.dID=DocMeta.dID And Revisions.dID=Documents.dID And Revisions.dDocName = RevClasses.dDocName And xStorageRule != 'OCIObjectStorageRule' And dIsPrimary = 1"
                  + " And NOT EXISTS (select 1 from OCIDocHashes H where H.dID = Revisions.dID AND dRenditionId = 'primaryFile') "
                  + " AND NOT EXISTS (select 1 from OCIJobStatus JS where JS.dID = Revisions.dID)";
      if (queryText != null && queryText.length() > 0) {
         String resultQueryText = " And ((" + getSavedSearchQuery(queryTitle) + "))";
         sql = sql+resultQueryText;
      }
      ResultSet migrationDocsCount = m_workspace.createResultSetSQL(sql);
      if (migrationDocsCount.isRowPresent()) {
        m_binder.putLocal("MigrationDocsCount", ResultSetUtils.getValue(migrationDocsCount, "COUNT"));
      }

    }

    /**
     * Builds data to display on UI
     * @throws ServiceException, DataException
     *
     */
    public void loadOciMigrationData() throws ServiceException, DataException
    {
      // Turns each QMigrationJobsOverview row into one overview row of 21 columns. TYPE, STATUS
      // and ACTIONS are derived from CopyToDrive, MigrationPhase and JobStatus, and dates and
      // durations are formatted. Row values must be added in exactly the order of fields.
      String m_allMigrationJobs = "QMigrationJobsOverview";
      ResultSet migrationJobs = m_workspace.createResultSet(m_allMigrationJobs, null);
      DataResultSet dSet = new DataResultSet();
      dSet.copy(migrationJobs);
      // Modify the dataset with columns as below
      String[] fields =  { "QueryTitle", "OriginalQueryTitle",
                           "TYPE", "STATUS", "NumberOfDocuments",
                           "MIGRATEDCOUNT", "MigrationStartTime", "MigrationEndTime",
                           "MIGRATIONDURATON", "VERIFIEDCOUNT","VerificationStartTime",
                           "VerificationEndTime", "VERIFICATIONDURATION", "CLEANUPCOUNT", "CleanupStartTime",
                            "CleanupEndTime", "CLEANUPDURATION", "FAILURES", "ACTIONS", "xJOBSTATUS", "xMIGRATIONPHASE" };
      DataResultSet overview = new DataResultSet(fields);
      // build dataset from the each row
      dSet.first();
      while (dSet.isRowPresent())
      {
       Vector<String> row = new Vector();
       String querytitle = dSet.getStringValueByName("QueryTitle");
       row.add(querytitle);
       row.add(dSet.getStringValueByName("OriginalQueryTitle"));

       // CopyToDrive is read with true as the fallback passed to convertToBool, so a job whose
       // flag is empty or unreadable shows as Media.
       boolean isCopyToDrive = StringUtils.convertToBool(dSet.getStringValueByName("CopyToDrive"), true);
       String type = isCopyToDrive ? "Media" : "Network";
       row.add(type);

       String jobStatus = dSet.getStringValueByName("JobStatus");
       String migrationPhaseOriginal = dSet.getStringValueByName("MigrationPhase");
       String migrationPhase = migrationPhaseOriginal;
       if (migrationPhase.startsWith("R")) {
          // strip off any 'R1', 'R2' from status and retrieve original action phase
          migrationPhase = migrationPhase.substring(0, 1);
       }

       String status = "";
       // Insertion order is kept, so the actions string lists entries in the order they were
       // added. Putting an existing label again replaces its value but keeps its place.
       Map<String, String> actions = new LinkedHashMap<String, String>();
       // Status labels come from the phase first, then the status. Phase A with status D, and
       // phase S, offer Delete only when QOCIUnsuccessfulJob finds no unsuccessful document; S
       // also offers Abort while abortable documents remain.
       switch (migrationPhase) {
         case "M": // Migration
            switch (jobStatus) {
              case "N":
              status = "Migration Pending";
              actions.put("Migrate", "migrate");
              break;
              case "D":
              status = "Verify";
              actions.put("Verify", "verify");
              break;
              case "R":
              status = isCopyToDrive ? "Writing" : "Migrating";
              break;
              case "P":
              status = "Migration Paused";
              break;
              case "O":
              status = "Migration Stopped";
              break;
              default:
              status = "Migrating";
              break;
            }
            break;
         case "V": // verification
            switch (jobStatus) {
              case "N":
              status = "Verification Pending";
              actions.put("Verify", "verify");
              break;
              case "D":
              status = "Verified";
              actions.put("Cleanup", "cleanup");
              break;
              case "R":
              status = "Verifying";
              break;
              case "P":
              status = "Verification Paused";
              break;
              case "O":
              status = "Verification Stopped";
              break;
              default:
              status = "Verifying";
              break;
            }
            break;
         case "C": // Cleanup
            switch (jobStatus) {
              case "N":
              status = "Cleanup Pending";
              actions.put("Cleanup", "cleanup");
              break;
              case "R":
              status = "Cleaning Up";
              break;
              case "P":
              status = "Clean Up Paused";
              break;
              case "O":
              status = "Clean Up Stopped";
              break;
              default:
              status = "Cleaning Up";
              break;
            }
            break;
         case "R": // Retry Failure
            switch (jobStatus) {
              case "R":
              status = "Retrying Failures";
              break;
              case "P":
              status = "Retrying Failures Paused";
              break;
              case "O":
              status = "Retrying Failures Stopped";
              break;
              default:
              status = "Retrying Failures";
              break;
            }
            break;
         case "A": // Abort
            switch (jobStatus) {
              case "R":
              status = "Aborting";
              break;
              case "P":
              status = "Aborting Paused";
              break;
              case "O":
              status = "Aborting Stopped";
              break;
              case "D":
              status = "Aborted";
              if (!hasPendingWork(querytitle)) {
                actions.put("Delete", "delete");
              }
              break;
              default:
              status = "Aborting";
            }
            break;
         case "S": // Success
            status = "Completed";
            if (!hasPendingWork(querytitle)) {
             actions.put("Delete", "delete");
            }
            if (hasDocumentsToAbort(querytitle)) { // to enable abort to be also enabled along with delete
              actions.put("Abort", "abort");
            }
            break;
         default:
           status = "unknown-error";
           break;
       }

       // Every phase other than S gets further actions. A running job offers Pause; otherwise
       // Truncate and Abort appear when QPendingMigrationDocs or QPendingAbortedDocs return rows.
       // Paused jobs add Resume and stopped jobs add Start, both sending run. Example: phase M,
       // status P and both queries non-empty gives Truncate:truncate;Abort:abort;Resume:run;.
       if (!"S".equals(migrationPhase)) {
          if ("R".equals(jobStatus)) {
            actions.put("Pause", "pause");
          }
          else {
            if (hasDocumentsToTruncate(querytitle)) {
              actions.put("Truncate", "truncate");
            }
            if (hasDocumentsToAbort(querytitle)) {
              actions.put("Abort", "abort");
            }
          }

          if ("P".equals(jobStatus)) {
             actions.put("Resume", "run");
          } else if ("O".equals(jobStatus)) {
            actions.put("Start", "run");
          }
       }

       // Actions are joined as Label:action; pairs with a trailing semicolon, and an empty string
       // means no action is offered.
       String availableActions = "";
       for (Map.Entry<String, String> action : actions.entrySet())
       {
         availableActions += action.getKey() + ":" + action.getValue() + ";";
       }

       row.add(status);
       // The NumberOfDocuments column is filled from the TOTALCOUNT column of the overview query.
       row.add(dSet.getStringValueByName("TOTALCOUNT"));
       row.add(dSet.getStringValueByName("MIGRATEDCOUNT"));

       row.add(formatDate(dSet.getDateValueByName("MigrationStartTime")));
       row.add(formatDate(dSet.getDateValueByName("MigrationEndTime")));
       row.add(formatDuration(dSet.getDateValueByName("MigrationStartTime"), dSet.getDateValueByName("MigrationEndTime")));

       row.add(dSet.getStringValueByName("VERIFIEDCOUNT"));
       row.add(formatDate(dSet.getDateValueByName("VerificationStartTime")));
       row.add(formatDate(dSet.getDateValueByName("VerificationEndTime")));
       row.add(formatDuration(dSet.getDateValueByName("VerificationStartTime"), dSet.getDateValueByName("VerificationEndTime")));

       row.add(dSet.getStringValueByName("CLEANUPCOUNT"));
       row.add(formatDate(dSet.getDateValueByName("CleanupStartTime")));
       row.add(formatDate(dSet.getDateValueByName("CleanupEndTime")));
       row.add(formatDuration(dSet.getDateValueByName("CleanupStartTime"), dSet.getDateValueByName("CleanupEndTime")));

       row.add(dSet.getStringValueByName("FAILURECOUNT")); // failure count
       row.add(availableActions); // actions
       row.add(jobStatus); // status original
       // The phase column carries the trimmed value, so R1 or R2 appears as R, while jobStatus is
       // passed through unchanged.
       row.add(migrationPhase); // phase without R1/R2
       overview.addRow(row);
       dSet.next();
      }

       m_binder.addResultSet("overview", overview);
    }

     /**
     * Returns true if documents to abort exist.
     * @param queryTitle
     * @return True/False
     * @throws DataException
     *
     */
    private boolean hasDocumentsToAbort(String queryTitle) throws DataException
    {
      // The query parameters are supplied through a DataBinder that holds only QueryTitle. The
      // method can run once or twice per overview row, so each call adds a query per job.
      DataBinder queryBinder = new DataBinder();
      queryBinder.putLocal("QueryTitle", queryTitle);

      return m_workspace.createResultSet("QPendingAbortedDocs", queryBinder).isRowPresent();
    }

    /**
     * Returns true if documents to truncate exist.
     * @param queryTitle
     * @return True/False
     * @throws DataException
     *
     */
    private boolean hasDocumentsToTruncate(String queryTitle) throws DataException {
        // Looks for QPendingMigrationDocs rows for the job; loadOciMigrationData offers Truncate
        // only when this is true.
        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal("QueryTitle", queryTitle);

        return m_workspace.createResultSet("QPendingMigrationDocs", queryBinder).isRowPresent();
    }



    /**
     * Returns true if the job still has unsuccessful documents.
     * @param queryTitle
     * @return True/False
     * @throws DataException
     *
     */
    private boolean hasPendingWork(String queryTitle) throws DataException {
        // True while QOCIUnsuccessfulJob returns any row for the job; loadOciMigrationData
        // withholds Delete in that case.
        Map map = new HashMap();
        map.put("QueryTitle", queryTitle);
        MapParameters params = new MapParameters(map);
        ResultSet rset = m_workspace.createResultSet("QOCIUnsuccessfulJob", params);
        return rset.isRowPresent();
    }

     /**
     * Formats duration
     * @param startDate, endDate
     * @return durationString
     *
     */
    private String formatDuration(Date startDate, Date endDate)
    {
         // Either date missing yields an empty string. Both dates become local date-times in the
         // system zone before Duration.between, so the result is the wall-clock difference, which
         // across a daylight-saving change differs from the elapsed time.
         if(startDate == null)
         {
            return "";
         }

         LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(startDate.getTime()), ZoneId.systemDefault());
         LocalDateTime end = null;
         if(endDate == null)
         {
             return "";
         } else
         {
            end = LocalDateTime.ofInstant(Instant.ofEpochMilli(endDate.getTime()), ZoneId.systemDefault());
         }

         Duration duration = Duration.between(start, end);

         // The ISO-8601 text of the duration is shortened. PT1H2M3.5S becomes 1h 2m 3.5s, PT45S
         // becomes 45s, and 26 hours stay as 26h because the text never uses days.
         String durationString = duration.toString().replace("PT", "").replace("M", "m ").replace("H", "h ").replace("S", "s");
         if(endDate == null)
         {
             durationString += "...";
         }

         return durationString;
  }

    /**
     * Formats date
     * @param date
     * @return formatted dateString
     *
     */
     private String formatDate(Date date)
     {
         // A new SimpleDateFormat is created per call, so no formatter instance is shared between
         // calls. A null date gives an empty string, and the zone comes from getTimeZone for the
         // current service.
         if (date != null)
         {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(getTimeZone(m_service));
            return dateFormat.format(date);
         }
         else
         {
            return "";
         }
     }

      /**
     * Fetches the timezone from service execution context.
     * @param cxt
     * @return TimeZone obj
     *
     */
    static TimeZone getTimeZone(ExecutionContext cxt)
    {
       // The user's zone cached on the context as UserTimeZone wins. With no context or no cached
       // zone, the JVM default zone is used.
       if (cxt != null)
       {
         TimeZone tz = (TimeZone) cxt.getCachedObject("UserTimeZone");
         if (tz != null)
         {
            return tz;
         }
       }
       return TimeZone.getDefault();
    }


    //////////////// ROLLBACKS ///////////////


     /**
     * Changes storage rule using the value in original storage rule field.
     * @throws ServiceException, DataException
     *
     */
    public void changeStorageRule() throws ServiceException, DataException
    {
       // Sets the storage rule of the binder's dID to the OriginalStorageRule local. Without that
       // local it throws a DataException carrying the csRequiredFieldMissing2 message and updates
       // nothing.
       String dID = m_binder.getLocal("dID");
       String origStorageRule = m_binder.getLocal("OriginalStorageRule");
       if(origStorageRule == null)
       {
         String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "OriginalStorageRule");
         throw new DataException(msg);
       }
       ObjectStorageUtils.updateStorageRule(m_workspace, dID, origStorageRule);
    }


    /**
     * Rollback the document which got migrated.
     * @throws ServiceException, DataException
     *
     */
    public void rollbackMigratedOCIDocument() throws ServiceException, DataException
    {
      // Rollback works in stages: check DOC_LIST, detect whether the document was migrated and
      // whether it is on OCIObjectStorageRule, restore the original rule and collect object names,
      // delete those objects from the media drive or OCI, then delete the hash, rendition metadata
      // and job status rows. A failure stops with AbortStatus F and FailureCode A.
      boolean isError = false;
      boolean docMigrated = false;
      boolean docVerified = false;
      // Boolean.parseBoolean accepts only true, in any letter case. Any other value, including a
      // missing local, keeps missing files and delete errors fatal.
      boolean ignoreMissingFileError = Boolean.parseBoolean(m_binder.getLocal("IgnoreMissingFileOnAbort"));
      String dID = m_binder.getLocal("dID");
      String queryTitle = m_binder.getLocal("QueryTitle");
      FileStoreProvider m_fileStore = m_service.m_fileStore;

      String docSetName = "DOC_LIST";
      DataResultSet docSet = (DataResultSet)m_binder.getResultSet(docSetName);
      DataResultSet docInfoRs = (DataResultSet) m_binder.getResultSet("DOC_INFO");
      List<String> objectNameList = new ArrayList<String>();

      if (docSet == null) {
         isError = true;
         String msg = "Rollback Failed" + LocaleUtils.encodeMessage("csResultSetNotFound", null, docSetName);
         m_binder.putLocal("FailureMessage", msg);
         m_binder.putLocal("AbortStatus", "F");
         m_binder.putLocal("FailureCode", "A");
         m_binder.putLocal("LastUpdatedTime", getCurrentDate());
         return;
       }

       Map firstMap = new HashMap();
       firstMap.put("dID", dID);
       MapParameters prelimParams = new MapParameters(firstMap);

       // Need to check if the primary marker is even there
       ResultSet docHashesPresentRset =  m_workspace.createResultSet("QdocHashesOCIdIDObjectNamePrimary", prelimParams);

       // Only proceed with rollback if docs are actually migrated. Else, skip the rollback.
       if (docHashesPresentRset.isRowPresent()) {
          // A primaryFile hash row marks the document as migrated. Without that row, the object
          // collection and the deletes are skipped, but the table cleanup below still runs.
          docMigrated = true;
       }
       // A document already on OCIObjectStorageRule is deleted from OCI rather than from the media drive.
       Map storageRuleDocMetaMap = new HashMap();
       storageRuleDocMetaMap.put("dID", dID);
       MapParameters storageRuleDocMetaParams = new MapParameters(storageRuleDocMetaMap);
       String m_lookupdIDDocMetaStorageRule = "QStorageRule";
       ResultSet storageRuleRset = m_workspace.createResultSet(m_lookupdIDDocMetaStorageRule, storageRuleDocMetaParams);
       String curStorageRule = storageRuleRset.getStringValue(0);

       // verifyMigratedDocument and cleanupMigratedOCIDocument leave a document on
       // OCIObjectStorageRule, so this rule identifies a document past verification. It decides
       // where the deletes go below.
       if (curStorageRule.equalsIgnoreCase("OCIObjectStorageRule")) {
           docVerified = true;
       }

       if (docMigrated) {
           Map storageRuleMap = new HashMap();
           storageRuleMap.put("dID", dID);
           MapParameters storageRuleParams = new MapParameters(storageRuleMap);
           String m_lookupdIDStorageRule = "QdocHashesOCIdIDStorageRule";
           ResultSet origStorageRuleJobsRset = m_workspace.createResultSet(m_lookupdIDStorageRule, storageRuleParams);
           // Restoring the original rule first makes the descriptors built later resolve as in the
           // original storage. With no recorded rule, the current rule is left as it is.
           if (origStorageRuleJobsRset.isRowPresent()) {
              String originalStorageRule = origStorageRuleJobsRset.getStringValue(0);
              m_binder.putLocal("OriginalStorageRule", originalStorageRule);
              changeStorageRule();
            }

      // Build a list of objects to delete from OCI or the media drive
      String[] dFields = { "dIsWebFormat", "dExtension", "dIsPrimary" };
      // createInfoList locates dIsWebFormat, dExtension and dIsPrimary in DOC_LIST; indexes 0 and
      // 2 are the ones read below.
      FieldInfo[] docInfos = ResultSetUtils.createInfoList(docSet, dFields, true);

      docSet.first();
      while (docSet.isRowPresent())
      {
        String isWebFormatStr = docSet.getStringValue(docInfos[0].m_index);
        boolean isWebFormat = StringUtils.convertToBool(isWebFormatStr, false);
        if (isWebFormat)
        {
          try {
            //An object is only deleted if no other revision uses the same hash
            Map map = new HashMap();
            map.put("dID", dID);
            MapParameters params = new MapParameters(map);
            String m_lookupHashdIDListWebViewable = "QdocHashesOCIdIDObjectNameWebViewable";
            ResultSet rset = m_workspace.createResultSet(m_lookupHashdIDListWebViewable, params);
            if (rset.isRowPresent())
            {
               rset.first();
                  do {
                     String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
                     String Hash = ResultSetUtils.getValue(rset, "Hash");
                     String objectName = Hash + "-" + dCheckinID;
                     ResultSet othersRset = ObjectStorageUtils.hashResultSetOthers(m_workspace, Hash, dID);
                     if (!othersRset.isRowPresent()) {
                       objectNameList.add(objectName);
                     }
                  }
                  while (rset.next());
             }
            }
            catch (Exception ex) {
                isError = true;
                String failureMessage = "Exception during building list of items to rollback" + ex.getMessage();
                m_binder.putLocal("FailureMessage", failureMessage);
                break;
            }
        }
        else
        {
            String isPrimaryStr = docSet.getStringValue(docInfos[2].m_index);
            boolean isPrimary = StringUtils.convertToBool(isPrimaryStr, false);
            String rendition = "primaryFile";
            if (!isPrimary)
            {
              rendition = "alternateFile";
            }
            try {
                Map map = new HashMap();
                map.put("dID", dID);
                MapParameters params = new MapParameters(map);
                String m_lookupHashdIDListNative = null;
                // Non-web rows choose the alternate or primary hash query according to dIsPrimary.
                if (rendition.equalsIgnoreCase("alternateFile")) {
                   m_lookupHashdIDListNative = "QdocHashesOCIdIDObjectNameAlternate";
                }
                else {
                   m_lookupHashdIDListNative = "QdocHashesOCIdIDObjectNamePrimary";
                }
                ResultSet rset = m_workspace.createResultSet(m_lookupHashdIDListNative, params);
                if (rset.isRowPresent())
                {
                    rset.first();
                    do {
                      String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
                      String Hash = ResultSetUtils.getValue(rset, "Hash");
                      String objectName = Hash + "-" + dCheckinID;
                      ResultSet othersRset = ObjectStorageUtils.hashResultSetOthers(m_workspace, Hash, dID);
                      if (!othersRset.isRowPresent()) {
                        objectNameList.add(objectName);
                      }
                    }
                    while (rset.next());
                }
              }
              catch (Exception ex) {
                   isError = true;
                   String failureMessage = "Exception during building list of items to rollback" + ex.getMessage();
                   m_binder.putLocal("FailureMessage", failureMessage);
                   break;
              }
        }
        docSet.next();
      }

      if (isError) {
        m_binder.putLocal("FailureCode", "A");
        m_binder.putLocal("AbortStatus", "F");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        return;
      }

      // Get the Renditions
      int count = 1;
      String renFlag;
      int i = 0;
      // The rendition slots are walked as in verifyMigratedDocument. Server-added renditions
      // contribute their stored ObjectName, others the object name derived from a descriptor, and
      // each D slot with attachment sets adds its manifest object.
      while (i < AdditionalRenditions.m_maxNum)
      {
        renFlag = ResultSetUtils.getValue(docInfoRs, "dRendition" + count);
        if (renFlag != null && renFlag.trim().length() != 0)
        {
          if (renFlag != null && renFlag.trim().equalsIgnoreCase("D"))
          {
            String renditionId = "rendition:" + renFlag;
            boolean attachmentsPresent = false;
            String extRenditionName = null;
            String extRenditionPath = null;

            PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
            String[] resultSets =
            { "manifest" , "SystemRenditions" };
            // We should not be using exact counts for attachments as some of them can be added/deleted over the life cycle of the document.
            for (int j = 0; j < resultSets.length; j++)
            {
              DataResultSet set = (DataResultSet) m_binder.getResultSet(resultSets[j]);
              if (set != null)
              {
                attachmentsPresent = true;
                int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionPath");
                int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionName");
                set.first();
                while (set.isRowPresent())
                {
                  try {
                    List<String> row = set.getCurrentRowAsList();
                    extRenditionPath = row.get(extRenditionPathIndx);
                    extRenditionName = row.get(extRenditionNameIndx);

                    //check if rendition is migrated
                    String m_lookupRendMetadata = "QRenditionMetadataExtRendNameOCI";
                    Map lookupRendMap = new HashMap();
                    lookupRendMap.put("dID", dID);
                    lookupRendMap.put("extRenditionName", extRenditionName);
                    MapParameters lookupRendParams = new MapParameters(lookupRendMap);
                    ResultSet rendRset = m_workspace.createResultSet(m_lookupRendMetadata, lookupRendParams);
                    if (rendRset.isRowPresent()) {
                         ResultSetUtils.getValue(rendRset, "Md5Hash");
                         String objectName = ResultSetUtils.getValue(rendRset, "ObjectName");
                         objectNameList.add(objectName);
                    } 
                    else {
                       m_binder.putLocal("RenditionId", renditionId);
                       if (extRenditionPath != null && extRenditionPath.trim().length() != 0)
                       {
                          m_binder.putLocal("extRenditionPath", extRenditionPath);
                          m_binder.putLocal("extRenditionName", extRenditionName);
                          IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
                          descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
                          String objectName = ObjectStorageUtils.getObjectName(descriptor);
                          objectNameList.add(objectName);
                       }
                   }
                 }
                 catch (Exception ex) {
                    isError = true;
                    String failureMessage = "Exception during building list of items to rollback" + ex.getMessage();
                    m_binder.putLocal("FailureMessage", failureMessage);
                    break;
                 }
                  set.next();
          }
          if (isError) {
             m_binder.putLocal("FailureCode", "A");
             m_binder.putLocal("AbortStatus", "F");
             return;
          }
        }
            }
            
            if (attachmentsPresent)
            {
            try {
                m_binder.putLocal("RenditionId", renditionId);
                m_binder.putLocal("extRenditionPath", "manifest.hda");
                m_binder.putLocal("extRenditionName", "manifest");
                IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
                descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
                String objectName = ObjectStorageUtils.getObjectName(descriptor);
                objectNameList.add(objectName);
              }
              catch (Exception ex) {
                 isError = true;
                 String failureMessage = "Exception during building list of items to rollback" + ex.getMessage();
                 m_binder.putLocal("FailureMessage", failureMessage);
                 break;
              }
          }
        }
        else
        {
          // Non zipped renditions
          try {
             String renditionId = "rendition:" + renFlag;
             m_binder.putLocal("RenditionId", renditionId);
             IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
             descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
             String objectName = ObjectStorageUtils.getObjectName(descriptor);
             objectNameList.add(objectName);
          }
          catch (Exception ex) {
                 isError = true;
                 String failureMessage = "Exception during building list of items to rollback" + ex.getMessage();
                 m_binder.putLocal("FailureMessage", failureMessage);
                 break;
          }
       }
      }

      i = i + 1;
      count = count + 1;
    }

    if (isError) {
      m_binder.putLocal("FailureCode", "A");
      m_binder.putLocal("AbortStatus", "F");
      m_binder.putLocal("LastUpdatedTime", getCurrentDate());
      return;
    }

    // Delete the objects from the media drive or from ObjectStore

    Map map = new HashMap();
    map.put("QueryTitle", queryTitle);
    MapParameters params = new MapParameters(map);
    String m_lookupdJobCopyToDrive = "QMigrationJobCopyToDrive";
    ResultSet jobsRset = m_workspace.createResultSet(m_lookupdJobCopyToDrive, params);
    // The job's CopyToDrive flag is the first column of the first QMigrationJobCopyToDrive row for
    // the QueryTitle local.
    String isCopyToDrive = jobsRset.getStringValue(0);

    // Copy to media - do rollback for media
    HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();

    // Only a copy-to-drive job whose document is still off OCIObjectStorageRule deletes from
    // OCIMediaDriveLocation. A copy-to-drive document that has passed verification, or any Network
    // job, has its objects removed from the default bucket instead.
    if (isCopyToDrive.equalsIgnoreCase("T") && !docVerified) {
       String driveLocation = wiringMap.get("OCIMediaDriveLocation");
       for(String objectNameToDelete: objectNameList) {
           try {
              // Each object name is resolved relative to the drive location. A missing file raises
              // an exception that, like any other delete failure, is skipped when
              // IgnoreMissingFileOnAbort is true and otherwise ends the rollback.
              File curFile = new File(driveLocation, objectNameToDelete);
              if (FileUtils.checkPathExists(curFile.getPath())) {
                 FileUtils.deleteFile(curFile.getPath());
              }
              else {
                 throw new Exception("File Missing on media drive location.");
              }
           }
           catch(Exception ex) {
             if (ignoreMissingFileError) {
               continue;
             }
             isError = true;
             String failureMessage = "Exception during delete of object " + objectNameToDelete + " from drive. " + ex.getMessage();
             m_binder.putLocal("FailureMessage",  failureMessage);
             break;
           }
      }
      if (isError) {
         m_binder.putLocal("FailureCode", "A");
         m_binder.putLocal("AbortStatus", "F");
         m_binder.putLocal("LastUpdatedTime", getCurrentDate());
         return;
      }
    }
    else {
      // Create a connection object using specified authentication method
      ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
      ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
      ISession session = client.getSession();
      String bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");
      IRetryStrategy retryStrategy = config.getRetryStrategyHeadGet();
      for(String objectNameToDelete: objectNameList) {
         try {
          // Each object is deleted with the head/get retry strategy of one client built for the
          // whole loop. Errors follow the same ignore-or-fail rule as drive deletes.
          ObjectStorageGenericUtilities.deleteObject(session, config, retryStrategy, bucketName, objectNameToDelete);
         }
         catch(Exception ex) {
             if (ignoreMissingFileError) {
               continue;
             }
             isError = true;
             String failureMessage = "Exception during delete of object " + objectNameToDelete + " from OCI" + ex.getMessage();
             m_binder.putLocal("FailureMessage",  failureMessage);
             break;
          }
        }
      if (isError) {
         m_binder.putLocal("FailureCode", "A");
         m_binder.putLocal("AbortStatus", "F");
         m_binder.putLocal("LastUpdatedTime", getCurrentDate());
         return;
      }
    }
    if (isError) {
      m_binder.putLocal("FailureCode", "A");
      m_binder.putLocal("AbortStatus", "F");
      m_binder.putLocal("LastUpdatedTime", getCurrentDate());
      return;
    }
  }
  String m_deleteHashdIDAll = "DdocHashesOCIdIDAll";
  String m_deleteRenditionMetadataDocs = "DRenditionMetadataOCIdID";

  Map deleteMap = new HashMap();
  deleteMap.put("dID", dID);
  MapParameters deleteParams = new MapParameters(deleteMap);
  boolean isSuccessUpdate = false;
  // Hash rows and rendition metadata rows for the dID are removed in one transaction, so both
  // statements commit or roll back together.
  m_workspace.beginTranEx(4);
  try {
    m_workspace.execute(m_deleteHashdIDAll, deleteParams);
    m_workspace.execute(m_deleteRenditionMetadataDocs, deleteParams);
    isSuccessUpdate = true;
  }
   catch (Exception ex) {
       isError = true;
       String failureMessage = "Exception during rollback of records from OCI Tables" + ex.getMessage();
       m_binder.putLocal("FailureMessage", failureMessage);
  }
  finally {
      finishTran(isSuccessUpdate, m_workspace);
  }

  if (isError) {
    m_binder.putLocal("FailureCode", "A");
    m_binder.putLocal("AbortStatus", "F");
    m_binder.putLocal("LastUpdatedTime", getCurrentDate());
    return;
  }
  // On success the failure locals are cleared and the document's row for this job is deleted from
  // the status table. With its hash rows also gone, the revision can be queued again by
  // selectDocumentsToMigrate.
  m_binder.putLocal("AbortStatus", "S");
  m_binder.putLocal("FailureCode", "");
  m_binder.putLocal("FailureMessage", "");
  m_binder.putLocal("LastUpdatedTime", getCurrentDate());

  Map jobDetails = new HashMap();
  jobDetails.put("QueryTitle", queryTitle);
  jobDetails.put("dID", dID);
  executeQuery("DOCIJobsStatusdID", jobDetails);
 }

   /**
     * Cleanup the local files of the document which got migrated.
     * @throws ServiceException, DataException
     *
     */
    public void cleanupMigratedOCIDocument() throws ServiceException, DataException
    {
      // Deletes the document's local files after migration: web-viewable, primary and alternate
      // files from DOC_LIST, then the rendition slots and manifest directories. Every normal
      // return, success or failure, sets the storage rule back to OCIObjectStorageRule; failures
      // also set CleanupStatus F and FailureCode C.
      boolean isError = false;
      String dID = m_binder.getLocal("dID");

      FileStoreProvider m_fileStore = m_service.m_fileStore;

      String docSetName = "DOC_LIST";
      DataResultSet docSet = (DataResultSet)m_binder.getResultSet(docSetName);
      DataResultSet docInfoRs = (DataResultSet) m_binder.getResultSet("DOC_INFO");
      if (docSet == null) {
        String msg = "Cleanup Failed" + LocaleUtils.encodeMessage("csResultSetNotFound", null, docSetName);

        m_binder.putLocal("FailureMessage", msg);
        m_binder.putLocal("CleanupStatus", "F");
        m_binder.putLocal("FailureCode", "C");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
        return;
      }

      String[] dFields = { "dIsWebFormat", "dExtension", "dIsPrimary" };
      FieldInfo[] docInfos = ResultSetUtils.createInfoList(docSet, dFields, true);

      docSet.first();
      while (docSet.isRowPresent())
      {
        String isWebFormatStr = docSet.getStringValue(docInfos[0].m_index);
        boolean isWebFormat = StringUtils.convertToBool(isWebFormatStr, false);
        if (isWebFormat)
        {
          try {
            //Delete the local web viewable files from current storage location
            String webExtension = m_binder.getAllowMissing("dWebExtension");

            IdcFileDescriptor descPacket = createDescriptorForDeleteFile(m_binder, webExtension,
                              "webViewableFile");

            DocServiceHandler m_docHandler = (DocServiceHandler) m_service.getHandler("DocServiceHandler");
            Map map = m_docHandler.createDeleteFileArguments(false);
            m_service.m_fileUtils.deleteFile(descPacket, map, m_service);
          }
          catch (Exception ex) {
            isError = true;
            String failureMessage = "Exception during webviewable cleanup" + ex.getMessage();
            m_binder.putLocal("FailureMessage", failureMessage);
            break;
          }
        }
        else
        {
          //Delete the local primary/alternate files from current storage location
          String extension = docSet.getStringValue(docInfos[1].m_index);
          String altExtension = null;
          String isPrimaryStr = docSet.getStringValue(docInfos[2].m_index);
          boolean isPrimary = StringUtils.convertToBool(isPrimaryStr, false);
          String rendition = "primaryFile";
          if (!isPrimary)
          {
            rendition = "alternateFile";
            altExtension = m_binder.getLocal("altExtension");
            if (altExtension == null) {
              altExtension = extension;
            }

          }
          try {
            // The delete descriptor takes the row's dExtension for both primary and alternate
            // rows; only RenditionId differs between them.
            IdcFileDescriptor descPacket = createDescriptorForDeleteFile(m_binder, extension, rendition);
            DocServiceHandler m_docHandler = (DocServiceHandler) m_service.getHandler("DocServiceHandler");
            Map map = m_docHandler.createDeleteFileArguments(false);
            m_service.m_fileUtils.deleteFile(descPacket, map, m_service);
         }
         catch (Exception ex) {
            isError = true;
            String failureMessage = "Exception during primaryFile cleanup" + ex.getMessage();
            m_binder.putLocal("FailureMessage", failureMessage);
            break;
         }
        }
        docSet.next();
      }

      if (isError) {
        m_binder.putLocal("CleanupStatus", "F");
        m_binder.putLocal("FailureCode", "C");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
        return;
      }

      int count = 1;
      String renFlag;
      int i = 0;
      while (i < AdditionalRenditions.m_maxNum)
      {
        renFlag = ResultSetUtils.getValue(docInfoRs, "dRendition" + count);
        if (renFlag != null && renFlag.trim().length() != 0)
        {
          if (renFlag != null && renFlag.trim().equalsIgnoreCase("D"))
          {
            String renditionId = "rendition:" + renFlag;
            boolean attachmentsPresent = false;
            String extRenditionName = null;
            String extRenditionPath = null;

            PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
            String[] resultSets =
            { "manifest" , "SystemRenditions" };
            // We should not be using exact counts for attachments as some of them can be added/deleted over the life cycle of the document.
            for (int j = 0; j < resultSets.length; j++)
            {
              DataResultSet set = (DataResultSet) m_binder.getResultSet(resultSets[j]);
              if (set != null)
              {
                attachmentsPresent = true;
                int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionPath");
                int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionName");

                set.first();
                while (set.isRowPresent())
                {
                  List<String> row = set.getCurrentRowAsList();
                  extRenditionPath = row.get(extRenditionPathIndx);
                  // Rows with a blank path are skipped. Each other row's file is deleted under
                  // RenditionId rendition:<flag>, with its path and name placed in m_binder first.
                  if (extRenditionPath != null && extRenditionPath.trim().length() != 0)
                  {
                     extRenditionName = row.get(extRenditionNameIndx);
                     m_binder.putLocal("RenditionId", renditionId);
                     m_binder.putLocal("extRenditionPath", extRenditionPath);
                     m_binder.putLocal("extRenditionName", extRenditionName);
                     try
                     {
                        IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
                        descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
                        DocServiceHandler m_docHandler = (DocServiceHandler) m_service.getHandler("DocServiceHandler");
                        Map map = m_docHandler.createDeleteFileArguments(false);
                        m_service.m_fileUtils.deleteFile(descriptor, map, m_service);
                     }
                     catch (Exception ex) {
                       isError = true;
                       String failureMessage = "Exception during rendition" + extRenditionName + " cleanup" + ex.getMessage();
                       m_binder.putLocal("FailureMessage", failureMessage);
                       break;
                     }
                  }
                  set.next();
                }
                if (isError) {
                   ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
                   m_binder.putLocal("CleanupStatus", "F");
                   m_binder.putLocal("FailureCode", "C");
                   return;
                }
              }
            }
            if (attachmentsPresent)
            {
                m_binder.putLocal("RenditionId", renditionId);
                m_binder.putLocal("extRenditionPath", "manifest.hda");
                m_binder.putLocal("extRenditionName", "manifest");
                try
                {
                  IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
                  descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);

                  Map<String, String> args = new HashMap<String, String>();
                  // The manifest's filesystem path is looked up before the manifest is deleted, so
                  // its directory is still known afterwards. That directory is then removed if it
                  // still exists.
                  args.put("isLocateOnly", "1");
                  String manifestPath = m_fileStore.getFilesystemPathWithArgs(descriptor, args, m_service);
                  String m_renPath = FileUtils.getDirectory(manifestPath);
                  Report.trace("ociobjectstorage", "$$$$ Inside cleanup and manifest directory is  "+m_renPath, null);

                  DocServiceHandler m_docHandler = (DocServiceHandler) m_service.getHandler("DocServiceHandler");
                  Map map = m_docHandler.createDeleteFileArguments(false);
                  m_service.m_fileUtils.deleteFile(descriptor, map, m_service);
                  // remove the remaining rendition directory, including its metadata files
                  File dir = new File(m_renPath);
                  if (dir.exists()) {
                     FileUtils.deleteDirectory(dir, true);
                  }
                }
                catch(Exception ex) {
                    isError = true;
                    String failureMessage = "Exception during rendition" + extRenditionName + " cleanup" + ex.getMessage();
                    m_binder.putLocal("FailureMessage", failureMessage);
                    break;
                }
            }
          }
          else
          {
            // Other flags are deleted through a descriptor for rendition:<flag>; no extension
            // local is changed for them.
            String renditionId = "rendition:" + renFlag;
            m_binder.putLocal("RenditionId", renditionId);
            try {
              IdcFileDescriptor descriptor = new BasicIdcFileDescriptor();
              descriptor = m_fileStore.createDescriptor(m_binder, null, m_service);
              DocServiceHandler m_docHandler = (DocServiceHandler) m_service.getHandler("DocServiceHandler");
              Map map = m_docHandler.createDeleteFileArguments(false);
              m_service.m_fileUtils.deleteFile(descriptor, map, m_service);
            }
            catch (Exception ex)
            {
              isError = true;
              String failureMessage = "Exception during rendition " + renditionId + " cleanup" + ex.getMessage();
              m_binder.putLocal("FailureMessage", failureMessage);
              break;
            }
          }
        }

        i = i + 1;
        count = count + 1;
      }

      if (isError) {
        ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
        m_binder.putLocal("CleanupStatus", "F");
        m_binder.putLocal("FailureCode", "C");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        return;
      }
      m_binder.putLocal("CleanupStatus", "S");
      m_binder.putLocal("FailureCode", "");
      m_binder.putLocal("FailureMessage", "");
      m_binder.putLocal("LastUpdatedTime", getCurrentDate());
      ObjectStorageUtils.updateStorageRule(m_workspace, dID, "OCIObjectStorageRule");
    }

    /**
     * Migration of the document to OCI.
     *
     * @throws ServiceException, DataException
     *
     */
    @IdcServiceAction
    public void migrateDocumentToOCI() throws ServiceException, DataException
    {
      // A second binder sharing m_binder's environment holds DOC_INFO and serves as the
      // current-file side of each move, while m_binder supplies the target side. The parameter
      // array carries the DOC_INFO name, the DOC_LIST name, the DOC_INFO set, the release state
      // and false; moveFilesInStore reads slots 1 and 2.
      DataBinder curDocParams = new DataBinder(m_binder.getEnvironment());
      ResultSet docInfoRS = m_binder.getResultSet("DOC_INFO");
      String dStatus = docInfoRS.getStringValueByName("dStatus");
      String dReleaseState = docInfoRS.getStringValueByName("dReleaseState");
      curDocParams.addResultSet("DOC_INFO", docInfoRS);
      Object[] moveCheckParams =
      { "DOC_INFO", "DOC_LIST", docInfoRS, dReleaseState, new Boolean(false) };
      // isCopy, which ociRetrySingleDocument sets from the job's CopyToDrive flag, chooses between
      // writing to the media drive and uploading to OCI; when absent it is false.
      boolean isCopy = DataBinderUtils.getLocalBoolean(m_binder, "isCopy", false);
      Report.trace("ociobjectstorage", "Going to call moveFilesInStore and isCopy value is "+isCopy, null);
      moveFilesInStore(curDocParams, moveCheckParams, false, dStatus, renditions, isCopy);
    }

    /**
     * Method to migrate files to store.
     *
     * @param curDocParams
     * @param moveDocParams
     * @param isStillChangingFiles
     * @param status
     * @param listOfRenditions
     * @param isCopy
     * @throws ServiceException, DataException
     *
     */
    public void moveFilesInStore(DataBinder curDocParams, Object[] moveDocParams, boolean isStillChangingFiles, String status, String[] listOfRenditions, boolean isCopy) throws DataException, ServiceException
    {
      // Builds a map of source and target descriptor pairs keyed by rendition name, decides
      // whether vault or web files change, and hands the map to moveDocumentFiles. A
      // ServiceException or IOException becomes MigrationStatus F and FailureCode M in m_binder; a
      // DataException propagates.
      FileStoreProvider m_fileStore = m_service.m_fileStore;
      ResultSet rset = (ResultSet) moveDocParams[2];
      // copy from existing file to new destination
      try
      {
        String docSetName = (String) moveDocParams[1];
        DataResultSet docSet = (DataResultSet) m_binder.getResultSet(docSetName);
        if (docSet == null) {
          String msg = "Migration Failed" + LocaleUtils.encodeMessage("csResultSetNotFound", null, docSetName);
          m_binder.putLocal("FailureMessage", msg);
          m_binder.putLocal("MigrationStatus", "F");
          m_binder.putLocal("FailureCode", "M");
          m_binder.putLocal("LastUpdatedTime", getCurrentDate());
          return;
        }
        String[] dFields =
        { "dIsWebFormat", "dExtension", "dIsPrimary" };
        FieldInfo[] docInfos = ResultSetUtils.createInfoList(docSet, dFields, true);
        String newWebExtension = m_binder.getLocal("dWebExtension");
        String newExtension = m_binder.getLocal("dExtension");
        String newAltExtension = m_binder.getLocal("altExtension");
        String newRevLabel = m_binder.getLocal("dRevLabel");
        String curWebExtension = curDocParams.getAllowMissing("dWebExtension");
        String curRevLabel = curDocParams.getAllowMissing("dRevLabel");
        String curWebFlag = curDocParams.getAllowMissing("xWebFlag");
        IdcFileDescriptor[] descPacket = null;

        Map descMap = new HashMap();
        // With status GENWWW, web-format rows are skipped entirely, so neither the web-viewable
        // file nor the additional renditions are processed.
        boolean isGenWWW = status.equals("GENWWW");
        docSet.first();
        while (docSet.isRowPresent())
        {
          String isWebFormatStr = docSet.getStringValue(docInfos[0].m_index);
          boolean isWebFormat = StringUtils.convertToBool(isWebFormatStr, false);
          if (isWebFormat && !isGenWWW)
          {
            // A web flag containing N suppresses the webViewableFile pair, but renditions are
            // still gathered.
            if (!curWebFlag.contains("N"))
            {
              descPacket = createDescriptorsForMoveStoreFile(curDocParams, m_binder, curWebExtension,
                                                       newWebExtension, "webViewableFile");
              descMap.put("webViewableFile", descPacket);
              // A revision label change on a document whose status is not RELEASED forces the
              // web-viewable file to count as changed in the comparison below.
              if (null != newRevLabel && !newRevLabel.equals(curRevLabel) && !status.equalsIgnoreCase("RELEASED"))
              {
                descMap.put("forceMoveWebViewable", Boolean.valueOf(true));
              }
            }
            // moveRenditions copies D-slot attachments and manifests immediately, before any
            // change check. Only the other rendition pairs are returned here for
            // moveDocumentFiles.
            List descList = moveRenditions(rset, curDocParams, isCopy);
            Report.trace("ociobjectstorage", "After moveRenditions ", null);
            descMap.put("renditions", descList);
          } 
          else if (!isWebFormat)
          {
            // Alternate rows take the new altExtension as the target extension and primary rows
            // take dExtension. createDescriptorsForMoveStoreFile keeps the current extension when
            // the new one is null.
            String newVaultExt = newExtension;
            String isPrimaryStr = docSet.getStringValue(docInfos[2].m_index);
            boolean isPrimary = StringUtils.convertToBool(isPrimaryStr, false);
            String rendition = "primaryFile";
            if (!isPrimary)
            {
              rendition = "alternateFile";
              newVaultExt = newAltExtension;
            }
            String extension = docSet.getStringValue(docInfos[1].m_index).toLowerCase();
            descPacket = createDescriptorsForMoveStoreFile(curDocParams, m_binder, extension, newVaultExt, rendition);
            descMap.put(rendition, descPacket);
            // conversionSource ends as the alternate pair whenever an alternate row exists,
            // because an alternate always overwrites it and a primary fills it only when it is
            // empty.
            boolean updateConversionSource = true;
            if (isPrimary)
            {
              updateConversionSource = descMap.get("conversionSource") == null;
            }
            if (updateConversionSource)
            {
              descMap.put("conversionSource", descPacket);
            }
          }
          docSet.next();
        }
        boolean movingFiles = false;
        boolean movingVaultFiles = false;
        Report.trace("ociobjectstorage", "Check if the files are actually moving ", null);
        String[] containers =
         { "primaryFile", "webViewableFile" };

        // Only primaryFile and webViewableFile are compared, as containers. A changed primary sets
        // both flags and stops the loop; a changed web file sets only movingFiles. Example: an
        // unchanged primary with a changed web file moves only the first two entries of the
        // renditions list.
        for (int i = 0; i < containers.length; ++i) {
          String con = containers[i];
          IdcFileDescriptor[] packet = (IdcFileDescriptor[]) descMap.get(con);
          if (packet == null) {
            continue;
          }
          Map args = new HashMap();
          args.put("isContainer", "1");

          boolean isChanged = !m_fileStore.compareDescriptors(packet[0], packet[1], args, m_service);
          Boolean forceMoveWebViewable = (Boolean) descMap.get("forceMoveWebViewable");
          if ((null != forceMoveWebViewable) && forceMoveWebViewable.booleanValue())
          {
            if (con.equals(containers[1]))
            {
              isChanged = true;
            }
          }
          if (isChanged)
          {
            movingFiles = true;
            if (i < containers.length - 1) {
              Report.trace("ociobjectstorage", "movingVaultFiles set to true ", null);
              movingVaultFiles = true;
              break;
            }


          }

        }

        // migrateDocumentToOCI passes isStillChangingFiles as false, so this guard applies only to
        // other callers.
        if (isStillChangingFiles && movingVaultFiles)
        {
          boolean allowUpdate = m_service.isConditionVarTrue("AllowUpdateForGenwww")
                  || SharedObjects.getEnvValueAsBoolean("AllowUpdateForGenwww", false);
          if (!allowUpdate || movingFiles)
          {
            String msg = LocaleUtils.encodeMessage("csUnableToUpdateStateError", null, status);
            m_service.createServiceException(null, msg);
          }
        }

        // When nothing changed, moveDocumentFiles is skipped, and any status locals come only from
        // renditions already copied by moveRenditions.
        if (movingFiles) {
          Report.trace("ociobjectstorage", "Going to call moveDocumentFiles ", null);
          moveDocumentFiles(descMap, movingVaultFiles, listOfRenditions, isCopy);
        }
      }
      catch (ServiceException ex)
      {
        String msg = "Migration Failed. Exception -" + ex.getMessage();
        m_binder.putLocal("FailureMessage", msg);
        m_binder.putLocal("MigrationStatus", "F");
        m_binder.putLocal("FailureCode", "M");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        return;

      }
      catch (IOException e)
      {
        String msg = "Migration Failed. IOException -" + e.getMessage();
        m_binder.putLocal("FailureMessage", msg);
        m_binder.putLocal("MigrationStatus", "F");
        m_binder.putLocal("FailureCode", "M");
        m_binder.putLocal("LastUpdatedTime", getCurrentDate());
        return;
      }
    }

    /**
     * Method to create file descriptor for delete file.
     *
     * @param newDocParams
     * @param extension
     * @param rendition
     * @return IdcFileDescriptor
     * @throws ServiceException, DataException
     *
     */
    public IdcFileDescriptor createDescriptorForDeleteFile(DataBinder newDocParams, String extension, String rendition) throws DataException, ServiceException
    {
      // Sets RenditionId on the given binder and, for ids not starting with rendition:, the
      // extension under dWebExtension for webViewableFile or dExtension otherwise. The binder
      // keeps these values after the call.
      FileStoreProvider m_fileStore = m_service.m_fileStore;
      newDocParams.putLocal("RenditionId", rendition);
      if (!rendition.startsWith("rendition:"))
      {
        String extKey = "dExtension";
        if (rendition.equals("webViewableFile"))
        {
          extKey = "dWebExtension";
        }
        newDocParams.putLocal(extKey, extension);
      }
      return m_fileStore.createDescriptor(newDocParams, null, m_service);
    }

    /**
     * Creates the source and target descriptors for moving a file in the store.
     *
     * @param curDocParams
     * @param newDocParams
     * @param curExtension
     * @param extension
     * @param rendition
     * @return IdcFileDescriptor[]
     * @throws IOException, DataException, ServiceException
     *
     */
    public IdcFileDescriptor[] createDescriptorsForMoveStoreFile(DataBinder curDocParams, DataBinder newDocParams,
                                                           String curExtension, String extension, String rendition) throws IOException, DataException, ServiceException
    {
      // Returns a two-element pair. Index 0 is the current file, built from curDocParams with no
      // arguments; index 1 is the target, built from newDocParams with isMove and, unless
      // FSIsRetainMetadata is false, isRetainMetadata. Both binders keep the RenditionId and
      // extension locals written here.
      FileStoreProvider m_fileStore = m_service.m_fileStore;
      curDocParams.putLocal("RenditionId", rendition);
      newDocParams.putLocal("RenditionId", rendition);
      if (!rendition.startsWith("rendition:"))
      {
        String extKey = "dExtension";
        if (rendition.equals("webViewableFile"))
        {
          extKey = "dWebExtension";
        }
        curDocParams.putLocal(extKey, curExtension);
        // A null new extension keeps the current one. Ids starting with rendition: skip the
        // extension step entirely, which is how moveRenditions calls this method.
        if (extension == null)
        {
          newDocParams.putLocal(extKey, curExtension);
        }
        else
        {
          newDocParams.putLocal(extKey, extension);
        }
      }
      IdcFileDescriptor[] desc = new IdcFileDescriptor[2];
      desc[0] = m_fileStore.createDescriptor(curDocParams, null, m_service);
      Map args = new HashMap();
      args.put("isMove", "1");
      boolean isRetainMeta = DataBinderUtils.getBoolean(m_binder, "FSIsRetainMetadata", true);

      if (isRetainMeta)
      {
        args.put("isRetainMetadata", "1");
      }
      desc[1] = m_fileStore.createDescriptor(newDocParams, args, m_service);

      return desc;
    }

    /**
     * Method to move document files.
     *
     * @param descMap
     * @param movingVaultFiles
     * @param listOfRenditions
     * @param isCopy
     * @throws IOException, DataException, ServiceException
     *
     */
    public void moveDocumentFiles(Map descMap, boolean movingVaultFiles, String[] listOfRenditions, boolean isCopy) throws IOException, DataException, ServiceException
    {
      // The five-slot array is published as moveDocumentFiles:parameters so filters can read or
      // replace slot 0 (renditions), slot 1 (the descriptor map) and slot 2 (the vault flag).
      // moveDocumentFile fills slots 3 and 4 for each file. A non-zero filter result ends the
      // move.
      Object[] args =
       { listOfRenditions, descMap, new Boolean(movingVaultFiles), null, null };

      m_service.setCachedObject("moveDocumentFiles:parameters", args);
      if (PluginFilters.filter("moveDocumentFiles", m_workspace, m_binder, m_service) != 0) {
       return;
      }

      listOfRenditions = (String[]) args[0];
      descMap = (Map) args[1];
      movingVaultFiles = ((Boolean) args[2]).booleanValue();
      int len = listOfRenditions.length;

      // With the four-name renditions array, vault moves cover all four keys; otherwise only
      // webViewableFile and renditions are covered. Keys whose value is neither a pair nor a list,
      // including absent keys, are skipped.
      int endIndex = movingVaultFiles ? len : len - 2;
      for (int i = 0; i < endIndex; ++i)
      {
        String key = listOfRenditions[i];
        Object obj = descMap.get(key);
        // Single pairs take the primary-bucket path of copyOrMoveFile. List entries, the non-D
        // renditions, go with isPrimaryBucket false and are named by their target descriptor.
        if (obj instanceof IdcFileDescriptor[])
        {
          IdcFileDescriptor[] packet = (IdcFileDescriptor[]) obj;
          boolean isPrimaryBucket = true;
          Report.trace("ociobjectstorage", "Going to call moveDocumentFile for "+key, null);
          moveDocumentFile(packet, key, args, isCopy, isPrimaryBucket);
        }
        else if (obj instanceof List)
        {
          List list = (List) obj;
          boolean isPrimaryBucket = false;
          for (int j = 0; j < list.size(); ++j)
          {
            IdcFileDescriptor[] packet = (IdcFileDescriptor[]) list.get(j);
            Report.trace("ociobjectstorage", "Going to call moveDocumentFile for the rest", null);
            moveDocumentFile(packet, key, args, isCopy, isPrimaryBucket);
          }
        }
      }
    }

    /**
     * Method to move document file.
     *
     * @param packet
     * @param renditionName
     * @param args
     * @param isCopy
     * @param isPrimaryBucket
     * @throws IOException, DataException, ServiceException
     *
     */
    public void moveDocumentFile(IdcFileDescriptor[] packet, String renditionName, Object[] args, boolean isCopy, boolean isPrimaryBucket) throws IOException, DataException, ServiceException
    {
      int endIndex = 3;

      // packetIndex is 3 and renditionIndex is 4, matching the two free slots of the array made in
      // moveDocumentFiles. The same moveDocumentFiles filter then runs once per file and may
      // replace either slot, or skip the file by returning non-zero.
      int packetIndex = endIndex++;
      int renditionIndex = endIndex++;
      args[packetIndex] = packet;
      args[renditionIndex] = renditionName;

      if (PluginFilters.filter("moveDocumentFiles", m_workspace, m_binder, m_service) != 0) {
        return;
      }
      packet = (IdcFileDescriptor[]) args[packetIndex];
      renditionName = (String) args[renditionIndex];

      boolean doneIt = false;
      if (!doneIt) {
        Report.trace("ociobjectstorage", "Going to call copyOrMoveFile", null);
        // When the filter returns 0, the possibly replaced source and target go to copyOrMoveFile
        // with a new empty argument map.
        copyOrMoveFile(packet[0], packet[1], new HashMap(), m_service, isCopy, isPrimaryBucket, null);
      }

    }

    /**
     * Method to copy or move file.
     *
     * @param source
     * @param target
     * @param args
     * @param cxt
     * @param isCopy
     * @param isPrimaryBucket
     * @param renditionInsertMap
     * @throws ServiceException, DataException, IOException
     *
     */
    public void copyOrMoveFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt,
                                       boolean isCopy, boolean isPrimaryBucket, Map renditionInsertMap) throws ServiceException, DataException, IOException
    {
      // Three paths: copying a non-primary-bucket file to the drive, copying a primary-bucket file
      // to the drive with SHA-256 deduplication in the hash table, and uploading to OCI. Each
      // successful path ends by setting MigrationStatus S and clearing the failure locals; errors
      // surface as ServiceException.
      FileStoreProvider m_fileStore = m_service.m_fileStore;
      String objectName = null;
      boolean objectDeletedFromOCI = false;
      String docName = source.getProperty("dDocName");
      String srcStorageRule = source.getProperty("xStorageRule") ;

      Report.trace("ociobjectstorage", "$$$$ Inside copyOrMoveFile and source is "+source, null);
      Report.trace("ociobjectstorage", "$$$$ Inside copyOrMoveFile and target is "+target, null);

      args.put("isNew", "1");

      // Only non-primary-bucket files use the target descriptor's object name; primary-bucket
      // copies are named from their SHA-256 hash and dID.
      if (!isPrimaryBucket) {
         objectName = ObjectStorageUtils.getObjectName(target);
      }

      Report.trace("ociobjectstorage", "Inside copyOrMoveFile and isCopy is "+isCopy, null);

      m_lookupHash = "QdocHashesOCI";
      m_insertHash = "IdocHashesOCI";

      if (isCopy)
      {
        InputStream in = m_fileStore.getInputStream(source, args);
        HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
        String driveLocation = wiringMap.get("OCIMediaDriveLocation");
        File myFile = null;
        // Missing parent directories under the drive location are created first. When a metadata
        // map is supplied, the MD5 is computed while the stream is piped into the file and stored
        // as Md5Hash.
        if (!isPrimaryBucket) {
          myFile = new File(driveLocation, objectName);
          myFile.getParentFile().mkdirs();
          try
          {
            if (renditionInsertMap != null) {
              String md5Hash = LibraryServerIOUtilities.pipeStreamGetChecksum(in, true, new BufferedOutputStream(new FileOutputStream(myFile)), true);
              renditionInsertMap.put("Md5Hash", md5Hash);
            }
            else {
              OutputStream outStream = new BufferedOutputStream(new FileOutputStream(myFile));
              storeStream(in, outStream);
            }
         }
         catch (Exception ex)
         {
            throw new ServiceException("Error in Storing Stream in drive " + ex.getMessage());
         }
        
         // Each rendition with metadata gets one row recording parent dID, revision, dDocName,
         // ObjectName and access time, committed in its own transaction. A failure rolls back and
         // is reported together with the dID.
         if (renditionInsertMap != null) {
            String m_insertRenditions = "IRenditionMetadataOCI";
            renditionInsertMap.put("dIDParent", source.getProperty("dID"));
            renditionInsertMap.put("dRevisionIdParent", source.getProperty("dRevisionID"));
            renditionInsertMap.put("dDocNameParent", source.getProperty("dDocName"));
            renditionInsertMap.put("ObjectName", objectName);
            Date dte = new Date();
            String dteStr = LocaleUtils.formatODBC(dte);
            renditionInsertMap.put("dLastAccessed", dteStr);
            MapParameters insertParams = new MapParameters(renditionInsertMap);
            boolean isSuccessUpdate = false;
            m_workspace.beginTranEx(4);
            try {
              m_workspace.execute(m_insertRenditions, insertParams);
              isSuccessUpdate = true;
            }
            catch (Exception ex)
            {
              throw new ServiceException("Migration Error in updating OCI Renditions table for "+source.getProperty("dID")+" and message is "+ ex.getMessage());
            }
            finally {
              finishTran(isSuccessUpdate, m_workspace);
            }
          }
         }
        else if (isPrimaryBucket) {
           // Write to temp file first
           File tempFile = null;
           File sourceFile = new File(source.getProperty("path"));
           sourceFile.exists();
           String md5Hash = null;
           String sha256Hash = null;
           Tuples.Pair<String, String> docChecksums = null;
           String fileSize = null;
           // The source is first piped to a temporary file while MD5 and SHA-256 are computed in
           // one pass; the file size is then read from that temporary file.
           tempFile = ObjectStorageUtils.createTempFileForUploadStreaming(driveLocation);
           docChecksums = ObjectStorageUtils.pipeStreamGetBothChecksums(in, true, new BufferedOutputStream(new FileOutputStream(tempFile)), true);
           boolean tempFileCreated = true;
           fileSize = tempFile.length() + "";
           md5Hash = docChecksums.getValue0();
           sha256Hash = docChecksums.getValue1();
           Map map = new HashMap();
           map.put("Hash", sha256Hash);
           MapParameters params = new MapParameters(map);
           ResultSet rset = m_workspace.createResultSet(m_lookupHash, params);
           boolean hashExists = rset.isRowPresent();
           // If the hash already exists, only a hash table entry is made; the parent object is recreated on the drive if it is missing in OCI
           String hashName = sha256Hash + "-" + source.getProperty("dID");
           File hashNameFile = null;

           if (hashExists)
           {
              String checkinId = ResultSetUtils.getValue(rset, "dCheckinID");
              // dCheckinID of the first matching row names the revision that owns the stored
              // content. When it equals this dID, the OCI check is skipped and the hash row is
              // written with this revision's own id.
              if (!checkinId.equals(source.getProperty("dID")))
              {
                 String parentObjectName = sha256Hash + "-" + checkinId;
                 boolean objectExists = objectExistsInOCI(parentObjectName);
                 hashNameFile = new File(driveLocation, parentObjectName);
                 if (!objectExists) {
                   // OBJECT DELETED, RECREATE IT
                   objectDeletedFromOCI = true;
                   try {
                     // The exception is created and caught at once, so the trace records a stack
                     // while the migration continues.
                     throw new ServiceException(
                       "Parent Object " + parentObjectName + " not found in OCI. Creating the object. ");
                   }
                   catch (ServiceException e) {
                    Report.trace("ociobjectstorage", "Debug dump of current call stack", e);
                   }
                 } else {
                   Report.trace("ociobjectstorage", "$$$$ File " + parentObjectName + " already exists in OCI.", null);
                 }
                }
                 // Make hash table entry
                 Map insertMap = new HashMap();
                 insertMap.put("Hash", sha256Hash);
                 insertMap.put("dID", source.getProperty("dID"));
                 insertMap.put("dRenditionId", source.getProperty("RenditionId.path"));
                 insertMap.put("dCheckinID", ""+checkinId);
                 Date dte = new Date();
                 String dteStr = LocaleUtils.formatODBC(dte);
                 insertMap.put("dLastAccessed", dteStr);
                 Report.trace("ociobjectstorage", "FileSize going into the table is"+fileSize, null);
                 insertMap.put("dFileSize", ""+fileSize);
                 insertMap.put("Md5Hash", ""+md5Hash);
                 insertMap.put("OriginalStorageRule",srcStorageRule);
                 insertMap.put("QueryTitle", m_binder.getLocal("QueryTitle"));
                 MapParameters insertParams = new MapParameters(insertMap);
                 boolean isSuccessUpdate = false;
                 m_workspace.beginTranEx(4);
                 try {
                    m_workspace.execute(m_insertHash, insertParams);
                    isSuccessUpdate = true;
                 } 
                 catch (Throwable t) {
                    // A failed insert deletes the temporary file before the error is raised;
                    // finally then rolls the transaction back.
                    tempFile.delete();
                    throw new ServiceException("Migration Error in updating OCI Doc Hashes table for "+source.getProperty("dID")+" and message is "+ t.getMessage());
                 }
                 finally {
                    finishTran(isSuccessUpdate, m_workspace);
                 }
                 // The parent object is rebuilt only after the hash row has committed, by renaming
                 // this revision's temporary file to the parent's name; otherwise the temporary
                 // file is deleted.
                 if (objectDeletedFromOCI) {
                   Report.trace("ociobjectstorage", "$$$$ Creating the parent object", null);
                   hashNameFile.getParentFile().mkdirs();
                   try {
                     // A renameTo that returns false or throws is reported as a drive location
                     // configuration error. When it returns false, the temporary file is deleted
                     // first.
                     if (!tempFile.renameTo(hashNameFile))
                      {
                        tempFile.delete();
                        throw new ServiceException("Migration Error in writing to the drive location -" + driveLocation + " Please check your drive location configuration.");
                     }
                   }
                   catch (Exception iex) {
                     throw new ServiceException("Migration Error in writing to the drive location -" + driveLocation + " Please check your drive location configuration.");
                   }
                 }
                 if (!objectDeletedFromOCI) {
                    Report.trace("ociobjectstorage", "$$$$ Copy - We are deleting the temp file "+tempFile, null);
                   tempFile.delete();
                 }
                 m_binder.putLocal("FailureCode", "");
                 m_binder.putLocal("FailureMessage", "");
                 m_binder.putLocal("MigrationStatus", "S");
                 m_binder.putLocal("LastUpdatedTime", getCurrentDate());
                 return;
              }
              // No earlier revision with this hash: write the object to the drive location
              hashNameFile = new File(driveLocation, hashName);
              Report.trace("ociobjectstorage", "$$$$ hashNameFile " + hashNameFile + " doesn't exist. So creating", null);
              hashNameFile.getParentFile().mkdirs();
              try {
                if (!tempFile.renameTo(hashNameFile)) {
                    tempFile.delete();
                    throw new ServiceException("Migration Error in writing to the drive location -" + driveLocation + " Please check your drive location configuration.");
                }
              } catch (Exception iex) {
                 throw new ServiceException("Migration Error in writing to the drive location -" + driveLocation + ". Please check your drive location configuration.");
              }
              // Make hash table entry
              Map insertMap = new HashMap();
              insertMap.put("Hash", sha256Hash);
              insertMap.put("dID", source.getProperty("dID"));
              insertMap.put("dRenditionId", source.getProperty("RenditionId.path"));
              insertMap.put("dCheckinID", source.getProperty("dID"));
              Date dte = new Date();
              String dteStr = LocaleUtils.formatODBC(dte);
              insertMap.put("dLastAccessed", dteStr);
              insertMap.put("dFileSize", ""+fileSize);
              insertMap.put("Md5Hash", ""+md5Hash);
              insertMap.put("OriginalStorageRule",srcStorageRule);
              insertMap.put("QueryTitle", m_binder.getLocal("QueryTitle"));
              Report.trace("ociobjectstorage", "FileSize going into the table is"+fileSize, null);
              MapParameters insertParams = new MapParameters(insertMap);
              boolean isSuccessUpdate = false;
              m_workspace.beginTranEx(4);
              try {
                 m_workspace.execute(m_insertHash, insertParams);
                 isSuccessUpdate = true;
              } catch (Exception ex) {
               throw new ServiceException("Migration Error in updating OCI Doc Hashes table and message is "+ ex.getMessage());
              } finally {
                 finishTran(isSuccessUpdate, m_workspace);
              }
           }
        }
      else
      {
        Report.trace("ociobjectstorage", "Inside copyOrMoveFile going to call OCI APIs", null);
        // Upload path: the source file on disk is used directly when it exists; otherwise the file
        // store stream is written to a temporary file. Either way, MD5 and SHA-256 are computed
        // before the upload.
        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
        File ourFile = null;
        File sourceFile = new File(source.getProperty("path"));
        String ourFilePath = null;
        String md5Hash = null;
	String sha256Hash = null;
        Tuples.Pair<String, String> docChecksums = null;
        boolean sourceFileExists = sourceFile.exists();

        if (sourceFileExists) {
	    Report.trace("ociobjectstorage", "$$$$ Source file exists. So, not creating a temp file.", null);
            docChecksums = LibraryServerIOUtilities.getMD5AndSHA256Checksums(sourceFile);
            ourFile = sourceFile;
            ourFilePath = source.getProperty("path");
	}
	else {
            InputStream in = m_fileStore.getInputStream(source, args);
	    Report.trace("ociobjectstorage", "$$$$ We are creating a temp file because Source file does not exist. Maybe it is a DB Rule", null);	
	    ourFile = ObjectStorageUtils.createTempFileForUploadStreaming();
            ourFilePath = ourFile.getPath();
            docChecksums = ObjectStorageUtils.pipeStreamGetBothChecksums(in, true, new BufferedOutputStream(new FileOutputStream(ourFile)), true);
        }

        md5Hash = docChecksums.getValue0();
        sha256Hash = docChecksums.getValue1();
        long fileSize = ourFile.length();
        // args carries the temp path, both checksums, QueryTitle, OriginalStorageRule and any
        // rendition metadata map into storeInObjectStore.
        args.put("TempPath", ourFilePath);
        args.put("md5checksum", md5Hash);
        args.put("sourceSha256CheckSum", sha256Hash);
        args.put("QueryTitle", m_binder.getLocal("QueryTitle"));
        args.put("OriginalStorageRule", srcStorageRule);
        if (renditionInsertMap != null) {
          args.put("renditionMap", renditionInsertMap);
        }
        boolean isPrimaryFile = ObjectStorageUtils.isPrimaryFileRenditionDescriptor(target);
        try
        {
          // validateFileSize checks the size against the config, using the primary-file flag,
          // before any upload starts. Its exception is not wrapped and propagates after finally
          // has removed any temporary file.
          ObjectStorageUtils.validateFileSize(isPrimaryFile, fileSize, config);
          try
          {
           Report.trace("ociobjectstorage","$$$$ Storing file and path is"+ourFile.getPath(),null);
           ObjectStorageUtils.storeInObjectStore(target, ourFile, args, m_binder, config, fileSize);
          }
          catch (Exception ex)
          {
           if (objectName != null) {
             throw new ServiceException("Migration Error in storing " + objectName + " in ObjectStore and message is " + ex.getMessage());
           }
           throw new ServiceException("Migration Error in storing " + docName + "  in ObjectStore and message is " + ex.getMessage());
          }
        }
        finally
        {
          // Only a temporary file created here is deleted; this path never removes the source file
          // on disk.
          if (!sourceFileExists) {
             Report.trace("ociobjectstorage", "$$$$ Deleting the temp file we created.", null);
             ourFile.delete();
          }
        }
      }

      m_binder.putLocal("FailureCode", "");
      m_binder.putLocal("FailureMessage", "");
      m_binder.putLocal("MigrationStatus", "S");
      m_binder.putLocal("LastUpdatedTime", getCurrentDate());
    }

    /**
     * Commit or rollback transaction.
     *
     * @param isSuccess
     * @param ws
     * @throws DataException
     *
     */
    protected void finishTran(boolean isSuccess, Workspace ws) throws DataException {
      // Commits on success and otherwise rolls back; every transaction begun in this class ends
      // through here.
      if (isSuccess)
        ws.commitTran(); 
      else
        ws.rollbackTran(); 
    }

     /**
     * Method to store stream to the file.
     *
     * @param stream
     * @param file
     * @throws IOException
     *
     */
    public static void storeStream(InputStream stream, OutputStream file)
            throws IOException
    {
      // Copies in 4096-byte chunks until read returns -1. finally closes the input, then flushes
      // and closes the output, even when reading fails, so callers must not reuse either stream.
      try
      {
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = stream.read(buffer)))
        {
         file.write(buffer, 0, n);
        }
      }
      finally
      {
        if (stream != null)
          stream.close();
         if (file != null) {
            file.flush();
            file.close(); 
         }
       }
     }

    /**
     * Method to move renditions.
     *
     * @param rset
     * @param curDocParams
     * @param isCopy
     * @return List
     * @throws DataException, ServiceException, IOException
     *
     */
    protected List moveRenditions(ResultSet rset, DataBinder curDocParams, boolean isCopy)
           throws DataException, ServiceException, IOException {

      // get field for each rendition and move it accordingly
      List list = new ArrayList();
      // Walks the rendition slots of rset. D slots are copied at once: each attachment row with a
      // path goes to copyOrMoveFile with isPrimaryBucket false, followed by the manifest. Other
      // non-blank slots only yield a descriptor pair added to the returned list.
      int count = 1;
      String renFlag;
      int i = 0;
      while (i < AdditionalRenditions.m_maxNum)
      {
        renFlag = ResultSetUtils.getValue(rset, "dRendition" + count);
        if (renFlag != null && renFlag.trim().length() != 0)
        {
          if (renFlag != null && renFlag.trim().equalsIgnoreCase("D"))
          {
            String renditionId = "rendition:" + renFlag;
            Report.trace("ociobjectstorage", "$$$$ renditionId value is"+renditionId, null);
            boolean isPrimaryBucket = false;
            String extRenditionPath = null;
            String extRenditionName = null;
            boolean attachmentsPresent = false;
            PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
            String[] resultSets =
            { "manifest" , "SystemRenditions" };

            for (int j = 0; j < resultSets.length; j++)
            {
              DataResultSet set = (DataResultSet) m_binder.getResultSet(resultSets[j]);
              if (set != null)
              {
                attachmentsPresent = true;
                int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionPath");
                int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionName");
                int extRenditionParamsIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionParams");
                int extRenditionDescriptionIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionDescription");
                int extRenditionOriginalNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionOriginalName");
                set.first();
                while (set.isRowPresent())
                {
                  List<String> row = set.getCurrentRowAsList();
                  extRenditionPath = row.get(extRenditionPathIndx);
                  if (extRenditionPath != null && extRenditionPath.trim().length() != 0)
                  {
                    extRenditionName = row.get(extRenditionNameIndx);
                    String extRenditionDescription = row.get(extRenditionDescriptionIndx);
                    String extRenditionOriginalName = row.get(extRenditionOriginalNameIndx);
                    Properties rendParamsProps = new Properties();
                    String extRenditionParams = row.get(extRenditionParamsIndx);
                    // The row's extRenditionParams are parsed as comma-separated key=value pairs
                    // with backslash escapes, as the separators passed show. serverAdded true
                    // marks a rendition that gets a metadata row.
                    StringUtils.parsePropertiesEx(rendParamsProps, extRenditionParams, ',', '\\', '=');
                    boolean isServerAdded = StringUtils.convertToBool(rendParamsProps.getProperty("serverAdded"), false);

                    Map insertMap = null;
                    // For server-added renditions, the map collects name, description and original
                    // name plus type, filesize, height and width from the parameters. For example,
                    // serverAdded=true,type=image/png,filesize=2048 gives type image/png and size
                    // 2048, with height and width null.
                    if (isServerAdded) {
                       insertMap = new HashMap();
                       insertMap.put("extRenditionName", extRenditionName);
                       insertMap.put("extRenditionDescription", extRenditionDescription);
                       insertMap.put("extRenditionOriginalName", extRenditionOriginalName);
                       insertMap.put("extRenditionType", rendParamsProps.getProperty("type"));
                       insertMap.put("extRenditionSize", rendParamsProps.getProperty("filesize"));
                       insertMap.put("extRenditionHeight", rendParamsProps.getProperty("height"));
                       insertMap.put("extRenditionWidth", rendParamsProps.getProperty("width"));
                    }
                    Report.trace("ociobjectstorage", "$$$$ extRenditionPath is "+extRenditionPath+" for  extRenditionName "+ extRenditionName, null);
                    // Path and name go into both binders because the source descriptor is built
                    // from curDocParams and the target from m_binder.
                    curDocParams.putLocal("extRenditionPath", extRenditionPath);
                    curDocParams.putLocal("extRenditionName", extRenditionName);
                    m_binder.putLocal("extRenditionPath", extRenditionPath);
                    m_binder.putLocal("extRenditionName", extRenditionName);
                    IdcFileDescriptor[] packet = createDescriptorsForMoveStoreFile(curDocParams, m_binder, null,
                                                                               null, "rendition:" + renFlag);
                     Report.trace("ociobjectstorage", "$$$$ printing source packet[0] "+packet[0], null);
                     Report.trace("ociobjectstorage", "$$$$ printing destination packet[1] "+packet[1], null);
                     copyOrMoveFile(packet[0], packet[1], new HashMap(), m_service, isCopy, isPrimaryBucket, insertMap);

                  }
                    set.next();
                }
               }
             }

             // The manifest is copied without a metadata map, so it gets no rendition metadata
             // row.
             if (attachmentsPresent) {
                // The manifest is stored as its own rendition entry
                extRenditionPath = "manifest.hda";
                extRenditionName = "manifest";
                curDocParams.putLocal("extRenditionPath", extRenditionPath);
                curDocParams.putLocal("extRenditionName", extRenditionName);
                m_binder.putLocal("extRenditionPath", extRenditionPath);
                m_binder.putLocal("extRenditionName", extRenditionName);
                IdcFileDescriptor[] packet = createDescriptorsForMoveStoreFile(curDocParams, m_binder, null,
                                                                               null, "rendition:" + renFlag);
                Report.trace("ociobjectstorage", "$$$$ printing source packet[0] "+packet[0], null);
                Report.trace("ociobjectstorage", "$$$$ printing destination packet[1] "+packet[1], null);
                copyOrMoveFile(packet[0], packet[1], new HashMap(), m_service, isCopy, isPrimaryBucket, null);
            }
          }
          else
          {
            IdcFileDescriptor[] packet = createDescriptorsForMoveStoreFile(curDocParams, m_binder, null, null, "rendition:" + renFlag);
            list.add(packet);
          }
       }

       i = i + 1;
       count = count + 1;
     }
     return list;
   }

   /**
    * Returns a constant release-information string regardless of the argument.
    */
   public static Object idcVersionInfo(Object arg) {
     return "releaseInfo=dev,releaseRevision=$Rev: 173214 $";
   }
}
