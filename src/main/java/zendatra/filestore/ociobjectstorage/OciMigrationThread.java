/*
 * Runs as a background loop that drives OCI object storage migration jobs through their phases:
 * migration (M), verification (V), cleanup (C) and abort (A), plus a retry phase (R) that revisits
 * failed documents of every kind. Each pass first puts documents stuck in progress back to not
 * started, then reads the active jobs. For the first phase that has work, it claims a batch under
 * the shared migration folder lock, marks the batch 'P', releases the lock and hands each document
 * ID to a server service. When a phase has nothing left, the job row moves on to its next phase
 * and status. The loop sleeps 20 seconds when no batch was processed, stops when no active job
 * remains, and stops after any exception.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a java Runnable which polls the migration jobs table for
 * entries, and triggers the feature workflow related to the migration jobs.
 */
public class OciMigrationThread implements Runnable
{
  /** Workspace instance to query out the migration jobs. */
  public Workspace m_workspace;

  /** Instantiate a new instance of OciMigrationThread
   *
   * @param workspace Workspace instance to query out the migration jobs.
   */
  public OciMigrationThread(Workspace workspace)
  {
    // This workspace carries every query, batch update and transaction in the class, and its
    // connection is released at the end of each polling pass.
    m_workspace = workspace;
  }

  /**
   * Fetches details of the active migration job and triggers the feature flow
   * for the job (copy or move to OCI Object Store) in batch.
   *
   */
  @Override
  public void run()
  {
    // Set only in the catch block; once true, the outer loop breaks after the finally block, so a
    // single exception ends the thread.
    boolean inError = false;
    boolean inTrans = false;

    // One iteration is one polling pass; it is left only by the break on an empty job list or by
    // the error break below.
    while (true)
    {
      try
      {
        // Becomes true only when a batch is handed to one of the worker methods; it decides
        // whether the pass ends with a sleep.
        boolean isWorkDone = false;
        // Runs before the jobs are read, so documents abandoned in 'P' can be claimed again in
        // this same pass.
        freeStuckMigrationDocuments();

        ResultSet jobsRset = m_workspace.createResultSet("QActiveMigrationJobs", null);
        if (jobsRset.isEmpty())
        {
          // This break also ends run(), so the thread does not wait for new jobs to arrive; the
          // finally block still releases the connection.
          break;
        }

        DataResultSet drset = new DataResultSet();
        // The rows are loaded into a DataResultSet so the job loop can walk them with first/next
        // while other queries are issued on the same workspace.
        drset.copy(jobsRset);

        drset.first();
        while (drset.isRowPresent())
        {
          String queryTitle = drset.getStringValueByName("QueryTitle");

          DataBinder queryBinder = new DataBinder();
          // This binder holds only the QueryTitle. It is reused as the parameters for every
          // pending and in-progress check on this job.
          queryBinder.putLocal("QueryTitle", queryTitle);

          // The comparison ignores case; any value other than T or t is treated as a move job.
          boolean isCopyToDrive = "T".equalsIgnoreCase(drset.getStringValueByName("CopyToDrive"));
          String migrationPhaseOriginal = drset.getStringValueByName("MigrationPhase");
          String migrationPhase = migrationPhaseOriginal;

          String previousPhase = drset.getStringValueByName("PreviousMigrationPhase");
          String previousStatus = drset.getStringValueByName("PreviousJobStatus");

          // Any phase value that starts with an uppercase R collapses to "R", so "RX".substring(0,
          // 1) gives "R". Every other value is used as it stands.
          if (migrationPhaseOriginal.startsWith("R"))
          {
            migrationPhase = migrationPhaseOriginal.substring(0, 1);
          }

          // A retry job switches on all four phase blocks, so failed documents of any phase can be
          // reprocessed. A normal job switches on only the block whose letter matches its phase.
          boolean isRetryPhase = "R".equalsIgnoreCase(migrationPhase);
          boolean shouldRunMigration = isRetryPhase || "M".equalsIgnoreCase(migrationPhase);
          boolean shouldRunVerification = isRetryPhase || "V".equalsIgnoreCase(migrationPhase);
          boolean shouldRunCleanup = isRetryPhase || "C".equalsIgnoreCase(migrationPhase);
          boolean shouldRunAbort = isRetryPhase || "A".equalsIgnoreCase(migrationPhase);

          Report.trace("ociobjectstorage", "Job details : " + "shouldRunMigration => " + shouldRunMigration + " shouldRunVerification => "
              + shouldRunVerification + " shouldRunCleanup => " + shouldRunCleanup + " isRetryPhase => " + isRetryPhase
              + " isCopyToDrive => " + isCopyToDrive + " shouldRunAbort => " + shouldRunAbort + " queryTitle => " + queryTitle, null);

          /*
           * The lock is held only while a batch of documents is picked and marked,
           * and released before the batch is processed.
           */
          Report.trace("ociobjectstorage", "Initializing OCI migration. Getting lock on OCI migration folder", null);
          // The lock is tried only when the phase applies. If it cannot be obtained, the block is
          // skipped without a wait and control falls through to the next phase check.
          if (shouldRunMigration && ObjectStorageUtils.getOCIMigrationFolderLock())
          {
            String datasource = isRetryPhase ? "DocumentsToMigrateFailed" : "DocumentsToMigrate";

            // Every returned document is already marked 'P' by the time this call returns, and
            // that batch is the unit of work for this pass.
            DataResultSet documentsToMigrate = getDocuments(datasource, queryTitle, "UOCIJobStatus", "MigrationStatus", "P");

            // The job advances only when this batch is empty and the pending-migration query also
            // returns no rows. Retry jobs never advance here; their transition is decided at the
            // end of the job loop.
            if (!isRetryPhase && documentsToMigrate.isEmpty() && m_workspace.createResultSet("QPendingMigrationDocs", queryBinder).isEmpty())
            {
              Report.trace("ociobjectstorage", "There aren't any documents left to migrate. Move to verification.", null);
              // A copy job moves to V with status N and records only the migration end time. A
              // move job moves to V with status R and also gets a verification start time.
              if (isCopyToDrive)
              {
                updatePhaseAndStateAndTime("UMigrationJobsMigrationEnd", queryTitle, "V", "N", "MigrationEndTime");
              }
              else
              {
                updatePhaseAndStateAndTime("UMigrationJobsMigrationEnd", queryTitle, "V", "R", "MigrationEndTime");

                // Also record the verification start time for a move job
                updatePhaseAndStateAndTime("UOCIMigrationVerificationStartTime", queryTitle, "ignored", "ignored", "VerificationStartTime");
              }
            }
            // The lock is released whether or not documents were found, and always before any
            // service call, so per-document work runs without the lock.
            releaseLock();
            if (!documentsToMigrate.isEmpty())
            {
              isWorkDone = true;
              migrateDocuments(documentsToMigrate, isCopyToDrive);
              // After one batch the job loop is left, so the next pass starts again with freeing
              // stuck documents and a fresh job list. At most one batch is processed per pass.
              break;
            }
          }

          // This is reached in the same pass only when the migration block processed no batch,
          // either because it did not apply, found nothing, or could not get the lock.
          if (shouldRunVerification && ObjectStorageUtils.getOCIMigrationFolderLock())
          {
            String datasource = isRetryPhase ? "DocumentsToVerifyFailed" : "DocumentsToVerify";
            DataResultSet documentsToVerify = getDocuments(datasource, queryTitle, "UOciVerificationStatus", "VerificationStatus", "P");

            if (!isRetryPhase && documentsToVerify.isEmpty() && m_workspace.createResultSet("QPendingVerificationDocs", queryBinder).isEmpty())
            {
              // Verification completion keeps the phase letter V and sets status D, stamping
              // VerificationEndTime.
              updatePhaseAndStateAndTime("UMigrationJobsVerificationEnd", queryTitle, "V", "D", "VerificationEndTime");
            }

            releaseLock();
            if (!documentsToVerify.isEmpty())
            {
              isWorkDone = true;
              verifyDocuments(documentsToVerify);
              break;
            }
          }

          if (shouldRunCleanup && ObjectStorageUtils.getOCIMigrationFolderLock())
          {
            String datasource = isRetryPhase ? "DocumentsToCleanupFailed" : "DocumentsToCleanup";
            DataResultSet documentsToCleanup = getDocuments(datasource, queryTitle, "UOciCleanupStatus", "CleanupStatus", "P");

            if (!isRetryPhase && documentsToCleanup.isEmpty() && m_workspace.createResultSet("QPendingCleanupDocs", queryBinder).isEmpty())
            {
              // Cleanup completion puts the job into phase S with status O, then stamps
              // CleanupEndTime in a separate update and transaction.
              updatePhaseAndState("UMigrationJobsGeneric", queryTitle, "S", "O");
              updatePhaseAndStateAndTime("UOCIMigrationCleanupEndTime", queryTitle, "ignored", "ignored", "CleanupEndTime");
            }

            releaseLock();
            if (!documentsToCleanup.isEmpty())
            {
              isWorkDone = true;
              cleanUpDocuments(documentsToCleanup);
              break;
            }
          }

          if (shouldRunAbort && ObjectStorageUtils.getOCIMigrationFolderLock())
          {
            String datasource = isRetryPhase ? "DocumentsToAbortFailed" : "DocumentsToAbort";
            DataResultSet documentsToAbort = getDocuments(datasource, queryTitle, "UOciAbortStatus", "AbortStatus", "P");

            // As in the other phases, this completion check is skipped during retry passes.
            if (!isRetryPhase && documentsToAbort.isEmpty() && m_workspace.createResultSet("QPendingAbortedDocs", queryBinder).isEmpty())
            {
              updatePhaseAndState("UMigrationJobsGeneric", queryTitle, "A", "D");
            }

            releaseLock();
            if (!documentsToAbort.isEmpty())
            {
              isWorkDone = true;
              // The retry flag is passed on so that rows from the failed abort dataset have their
              // third column read.
              abortDocuments(documentsToAbort, queryTitle, isRetryPhase);
              break;
            }
          }

          // If not retry queue, continue with remaining jobs
          if (!isRetryPhase)
          {
            // Only normal jobs move on to the next row. A retry job always ends the job loop
            // below, so jobs listed after it are not looked at in that pass.
            drset.next();
          }
          else
          {
            /*
             * Retry is picked - once no documents are in progress, move the job back
             * to the phase that still has pending documents, or finish it.
             */
            if (!m_workspace.createResultSet("QInProgressDocs", queryBinder).isRowPresent())
            {
              String nextPhase = "R".equalsIgnoreCase(previousPhase) ? "S" : previousPhase;
              // Precedence: a previous abort phase wins. Otherwise the first phase with pending
              // documents is chosen, in the order migration, verification, cleanup. With none
              // pending, the job ends as S/D. For example, previous phase V with pending migration
              // rows gives M/N.
              if ("A".equalsIgnoreCase(previousPhase))
              {
                nextPhase = "A";
                previousStatus = "R";
              }
              else if (m_workspace.createResultSet("QPendingMigrationDocs", queryBinder).isRowPresent())
              {
                nextPhase = "M";
                previousStatus = "N";
              }
              else if (m_workspace.createResultSet("QPendingVerificationDocs", queryBinder).isRowPresent())
              {
                nextPhase = "V";
                previousStatus = "N";
              }
              else if (m_workspace.createResultSet("QPendingCleanupDocs", queryBinder).isRowPresent())
              {
                nextPhase = "C";
                previousStatus = "N";
              }
              else
              {
                nextPhase = "S";
                previousStatus = "D";
              }

              // This update runs only when no document of the job is in progress, so a retry job
              // keeps its R phase until its batches have settled.
              updatePhaseAndState("UMigrationJobsGeneric", queryTitle, nextPhase, previousStatus);
            }

            break; // Irrespective of above, we stop the iteration and move to start
                   // again
          }
        }

        // The sleep happens only when every active job was checked without a batch. After a
        // processed batch, the next pass starts immediately.
        if (!isWorkDone)
        {
          Report.trace("ociobjectstorage", "$$$$ No work being done by me. Sleeping for 20 seconds Zzzzzz", null);
          Thread.sleep(20000);
        }
      }
      catch (Exception e)
      {
        // This catch covers every step of the pass, including InterruptedException from the sleep.
        inError = true;
        Report.error("ociobjectstorage", "Error in OCI Migration Thread. Will exit...", e);
        // Releasing the lock here covers an exception thrown after a lock was taken but before
        // releaseLock ran.
        ObjectStorageUtils.releaseOCIMigrationFolderLock();
        if (inTrans)
        {
          m_workspace.rollbackTran();
        }
      }
      finally
      {
        // The finally block runs on every pass, including the break paths, so the connection is
        // given up between passes.
        m_workspace.releaseConnection();
      }

      if (inError)
      {
        break;
      }
    }
  }

  private String getCurrentDate()
  {
    Date dte = new Date();
    // The ODBC-formatted current time is used for LastUpdatedTime and for the job time fields
    // written by updatePhaseAndStateAndTime.
    return LocaleUtils.formatODBC(dte);
  }

  /**
   * Fetches a batch of documents from the given data source and marks each of
   * them with the given status value.
   */
  private DataResultSet getDocuments(String dataSource, String queryTitle, String updateQuery, String statusField, String statusValue)
      throws DataException, ServiceException
  {
    // The default is 500. The value is passed as MaxQueryRows, so it caps the size of each claimed
    // batch.
    int ociMigrationBatchSizePerWorkerThread = SharedObjects.getEnvironmentInt("OciMigrationBatchSizePerWorkerThread", 500);

    DataBinder serviceBinder = new DataBinder();
    serviceBinder.putLocal("dataSource", dataSource);
    serviceBinder.putLocal("QueryTitle", queryTitle);
    serviceBinder.putLocal("MaxQueryRows", "" + ociMigrationBatchSizePerWorkerThread);
    serviceBinder.putLocal("resultName", dataSource);
    serviceBinder.putLocal("LastUpdatedTime", getCurrentDate());

    // resultName is set to the data source name, so the result that createResultSetSQL stores in
    // the binder is read back below under that same key.
    Service service = ObjectStorageUtils.createDummyService(serviceBinder, m_workspace);
    service.createResultSetSQL();

    ResultSet docsRset = serviceBinder.getResultSet(dataSource);
    DataResultSet drset = new DataResultSet();
    drset.copy(docsRset);

    if (drset.isRowPresent())
    {

      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        // Column 0 is taken as the document ID, so every data source used here must return dID
        // first.
        String dID = drset.getStringValue(0);

        MapParameters params = new MapParameters(new HashMap<String, Object>());
        params.setObject("dID", dID);
        params.setObject(statusField, statusValue);
        // Claiming a document also clears any earlier failure code and message on its row.
        params.setObject("FailureCode", "");
        params.setObject("FailureMessage", "");
        // The updates are only queued here; nothing is written until executeBatch runs inside the
        // transaction below.
        m_workspace.addBatch(updateQuery, params);
      }

      // All status updates of the batch are committed together in one transaction. An empty result
      // skips this step and nothing is marked.
      m_workspace.beginTran();
      m_workspace.executeBatch();
      m_workspace.commitTran();
    }

    // The cursor is rewound so callers start at the first row. An empty set is returned as it is.
    drset.first();
    return drset;
  }

  private void releaseLock()
  {
    ObjectStorageUtils.releaseOCIMigrationFolderLock();
    Report.trace("ociobjectstorage", "Released lock on OCI migration folder", null);
  }

  private void migrateDocuments(DataResultSet documents, boolean isCopy) throws DataException, ServiceException
  {
    // The do-while body runs before any row check, so this method relies on its caller passing a
    // non-empty set, which run() ensures.
    documents.first();
    Report.trace("ociobjectstorage", "Start documents migration (copy = " + isCopy + "). Total documents count - " + documents.getNumRows(), null);

    do
    {

      String dID = documents.getStringValue(0);

      Map<String, String> map = new HashMap<String, String>();
      map.put("dID", dID);

      ResultSet docHashesRset = m_workspace.createResultSet("QdocHashesOCIdIDList", new MapParameters(map));
      // When this query finds a row for the dID, the document is marked 'S' directly and the
      // migration service is not called.
      if (docHashesRset.isRowPresent())
      {
        Map<String, String> updateQueryMap = new HashMap<String, String>();
        updateQueryMap.put("dID", dID);
        updateQueryMap.put("MigrationStatus", "S");
        updateQueryMap.put("FailureCode", "");
        updateQueryMap.put("FailureMessage", "");
        updateQueryMap.put("LastUpdatedTime", getCurrentDate());

        executeQuery("UOCIJobStatus", updateQueryMap);
        // In a do-while, continue jumps to the loop condition, so documents.next() still advances
        // to the next row.
        continue;
      }

      DataBinder buildBinder = new DataBinder();
      buildBinder.putLocal("dID", dID);
      // The storage rule and the copy flag reach the service only through this binder.
      buildBinder.putLocal("xStorageRule", "OCIObjectStorageRule");
      buildBinder.putLocal("isCopy", String.valueOf(isCopy));

      Service service = ObjectStorageUtils.createDummyService(buildBinder, m_workspace);
      try
      {
        // A failure here is recorded for this one document and the loop goes on, so one bad
        // document does not stop the batch.
        service.executeServiceSimple("MIGRATEDOCUMENTSTOOCI_MIGRATE");
      }
      catch (Exception e)
      {
        /*
         * Any unexpected failure or error will be marked as failure - for retry
         */
        setFailureForJob("UOCIJobStatus", dID, "MigrationStatus", "M", "Unexpected error : " + e.getMessage());
      }
    }
    while (documents.next());
  }

  private void verifyDocuments(DataResultSet documents) throws DataException, ServiceException
  {
    documents.first();

    Report.trace("ociobjectstorage", "Start documents verification. Total documents count - " + documents.getNumRows(), null);

    do
    {
      String dID = documents.getStringValue(0);

      Map<String, String> verifiedMap = new HashMap<String, String>();
      verifiedMap.put("dID", dID);

      // When this query finds a row, the document is marked verified ('S') without calling the
      // validation service.
      ResultSet docHashesVerifiedRset = m_workspace.createResultSet("QDocMetaDocHashesVerified", new MapParameters(verifiedMap));

      if (docHashesVerifiedRset.isRowPresent())
      {
        Map<String, String> updateQueryMap = new HashMap<String, String>();
        updateQueryMap.put("dID", dID);
        updateQueryMap.put("VerificationStatus", "S");
        updateQueryMap.put("FailureCode", "");
        updateQueryMap.put("FailureMessage", "");
        updateQueryMap.put("LastUpdatedTime", getCurrentDate());

        // As in migration, continue still reaches documents.next() through the loop condition.
        executeQuery("UOciVerificationStatus", updateQueryMap);
        continue;
      }

      DataBinder buildBinder = new DataBinder();
      buildBinder.putLocal("dID", dID);

      Service service = ObjectStorageUtils.createDummyService(buildBinder, m_workspace);
      try
      {
        service.executeServiceSimple("VALIDATE_MIGRATED_DOCUMENT_INOCI");
      }
      catch (Exception e)
      {
        // The failure is written with status F and code V, in its own transaction, and the batch
        // continues.
        setFailureForJob("UOciVerificationStatus", dID, "VerificationStatus", "V", "Unexpected error : " + e.getMessage());
      }
    }
    while (documents.next());
  }

  /**
   * Every phase records failure the same way: status F, a failure code letter naming the phase (M,
   * V, C or A), the exception text, and the current time. Each call commits in its own transaction
   * through executeQuery.
   */
  private void setFailureForJob(String updateQuery, String dID, String statusKey, String failureCode, String message) throws DataException, ServiceException
  {
    Map<String, String> updateQueryMap = new HashMap<String, String>();
    updateQueryMap.put("dID", dID);
    updateQueryMap.put(statusKey, "F");
    updateQueryMap.put("FailureCode", failureCode);
    updateQueryMap.put("FailureMessage", message);
    updateQueryMap.put("LastUpdatedTime", getCurrentDate());

    executeQuery(updateQuery, updateQueryMap);
  }

  private void cleanUpDocuments(DataResultSet documents) throws DataException, ServiceException
  {
    documents.first();

    Report.trace("ociobjectstorage", "Start documents cleanup. Total documents count - " + documents.getNumRows(), null);

    do
    {
      String dID = documents.getStringValue(0);

      DataBinder buildBinder = new DataBinder();
      buildBinder.putLocal("dID", dID);

      // Cleanup data sources must return the original storage rule in column 1, next to the dID in
      // column 0.
      String originalStorageRule = documents.getStringValue(1);

      buildBinder.putLocal("OriginalStorageRule", originalStorageRule);

      Service service = ObjectStorageUtils.createDummyService(buildBinder, m_workspace);
      try
      {
        // A failed cleanup is recorded with code C, and the loop continues with the next document.
        service.executeServiceSimple("CLEANUP_MIGRATED_OCIDOCUMENTS");
      }
      catch (Exception e)
      {
        setFailureForJob("UOciCleanupStatus", dID, "CleanupStatus", "C", "Unexpected error : " + e.getMessage());
      }
    }
    while (documents.next());
  }

  private void abortDocuments(DataResultSet documents, String queryTitle, boolean isRetryPhase) throws DataException, ServiceException
  {
    documents.first();

    Report.trace("ociobjectstorage", "Start documents cleanup. Total documents count - " + documents.getNumRows(), null);

    do
    {
      String dID = documents.getStringValue(0);

      DataBinder buildBinder = new DataBinder();
      buildBinder.putLocal("dID", dID);
      buildBinder.putLocal("QueryTitle", queryTitle);
      // Column 2 is read only in retry, because only the failed abort dataset has that field. On
      // normal abort rows it is never read.
      if (isRetryPhase)
      {
        /*
         * In case of retry, rows in the failed dataset have an additional field; when it
         * is "RAF", a missing file is ignored on abort.
         */
        buildBinder.putLocal("IgnoreMissingFileOnAbort", Boolean.toString("RAF".equalsIgnoreCase(documents.getStringValue(2))));
      }

      Service service = ObjectStorageUtils.createDummyService(buildBinder, m_workspace);
      try
      {
        service.executeServiceSimple("ROLLBACK_MIGRATED_OCIDOCUMENT");
      }
      catch (Exception e)
      {
        // An abort failure is recorded with code A so the retry phase can pick the document up
        // again.
        setFailureForJob("UOciAbortStatus", dID, "AbortStatus", "A", "Unexpected error : " + e.getMessage());
      }

    }
    while (documents.next());
  }

  /**
   * The caller chooses which time parameter receives the current time. For example, passing
   * "MigrationEndTime" puts the ODBC timestamp under that key next to QueryTitle, MigrationPhase
   * and JobStatus.
   */
  private void updatePhaseAndStateAndTime(String updateQuery, String queryTitle, String phase, String status, String fieldToUpdate)
      throws DataException, ServiceException
  {
    Map<String, String> updateQueryMap = new HashMap<String, String>();
    updateQueryMap.put("QueryTitle", queryTitle);
    updateQueryMap.put("MigrationPhase", phase);
    updateQueryMap.put("JobStatus", status);
    updateQueryMap.put(fieldToUpdate, getCurrentDate());

    executeQuery(updateQuery, updateQueryMap);

    Report.trace("ociobjectstorage", "Updated phase and status for Job ==> " + queryTitle + ". Phase ==> " + phase + " Status ==> " + status, null);
  }

  /**
   * This is the same update as above without a time field, used where the job row needs only its
   * phase and status changed.
   */
  private void updatePhaseAndState(String updateQuery, String queryTitle, String phase, String status) throws DataException, ServiceException
  {
    Map<String, String> updateQueryMap = new HashMap<String, String>();
    updateQueryMap.put("QueryTitle", queryTitle);
    updateQueryMap.put("MigrationPhase", phase);
    updateQueryMap.put("JobStatus", status);

    executeQuery(updateQuery, updateQueryMap);

    Report.trace("ociobjectstorage", "Updated phase and status for Job ==> " + queryTitle + ". Phase ==> " + phase + " Status ==> " + status, null);
  }

  /**
   * Resets documents stuck in the in-progress state for longer than the
   * configured wait interval (in minutes) back to not started.
   */
  private void freeStuckMigrationDocuments() throws DataException
  {
    int ociFreeDocsWaitInterval = SharedObjects.getEnvironmentInt("OCIMigrationFreeDocumentsWaitInterval", 120);
    // With the default of 120 minutes, 120 * 60 * 1000 = 7,200,000 ms is subtracted, so rows last
    // updated more than two hours ago qualify.
    Date tobeCheckedDate = new Date(System.currentTimeMillis() - ociFreeDocsWaitInterval * 60 * 1000);
    String tobeCheckedDateString = LocaleUtils.formatODBC(tobeCheckedDate);

    // The formatted timestamp is spliced directly into each statement. Only migration,
    // verification and cleanup statuses are reset from 'P' to 'N'; abort status is left as it is.
    String freeMigratedDocumentsInLimboSQL = "UPDATE OCIJobStatus SET MigrationStatus = 'N' where (MigrationStatus ='P' AND LastUpdatedTime <"
        + tobeCheckedDateString + ")";
    String freeVerifiedDocumentsInLimboSQL = "UPDATE OCIJobStatus SET VerificationStatus = 'N' where (VerificationStatus ='P' AND LastUpdatedTime < "
        + tobeCheckedDateString + ")";
    String freeCleanupDocumentsInLimboSQL = "UPDATE OCIJobStatus SET CleanupStatus = 'N' where (CleanupStatus ='P' AND LastUpdatedTime < "
        + tobeCheckedDateString + ")";

    // Each statement runs separately through executeSQL, without an explicit transaction in this
    // method.
    m_workspace.executeSQL(freeMigratedDocumentsInLimboSQL);
    m_workspace.executeSQL(freeVerifiedDocumentsInLimboSQL);
    m_workspace.executeSQL(freeCleanupDocumentsInLimboSQL);
  }

  /**
   * Executes the given query with the given parameters in its own transaction.
   *
   * @param query
   * @param parameters
   * @return the number of affected rows
   * @throws ServiceException
   * @throws DataException
   */
  public long executeQuery(String query, Map parameters) throws ServiceException, DataException
  {
    long rowsAffected;

    MapParameters insertJobParams = new MapParameters(parameters);
    boolean isSuccessUpdate = false;
    // The finally block guarantees that the transaction opened here is closed: it is committed
    // only when execute returned, and rolled back otherwise while the exception propagates.
    m_workspace.beginTranEx(4);
    try
    {
      rowsAffected = m_workspace.execute(query, insertJobParams);
      isSuccessUpdate = true;
    }
    finally
    {
      finishTran(isSuccessUpdate, m_workspace);
    }
    // The row count comes straight from execute; every caller in this class ignores it.
    return rowsAffected;
  }

  /**
   * Finishes the current Tran on the specified Workspace as either a commit
   * or a rollback.
   *
   * @param isSuccess
   * @param ws The workspace to finish the tran for.
   * @throws DataException
   */
  protected void finishTran(boolean isSuccess, Workspace ws) throws DataException
  {
    // Commit or rollback is chosen only by the flag, so callers must set it true only after their
    // work fully succeeded.
    if (isSuccess)
    {
      ws.commitTran();
    }
    else
    {
      ws.rollbackTran();
    }
  }

  /**
   * @return version details of the java class.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173214 $";
  }
}
