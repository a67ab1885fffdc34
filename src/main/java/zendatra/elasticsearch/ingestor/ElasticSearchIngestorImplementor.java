/*
 * Carries out the Elasticsearch index migration actions against the migration tracker and history
 * tables. performSearchIndexMigration dispatches on the Action value to a private initializer.
 * That initializer checks the tracker status, fills the binder and updates the tracker, and only
 * then is the binder passed to ElasticSearchIngestorMonitor. prepareBatchMigrationRunHistory
 * queues per-item history rows for a batch, and the two completion methods count a run's failed
 * history rows to decide whether it ends Completed or Failed. Tracker status gates each action: a
 * full Start needs no Running or Paused run, Resume needs Paused, Pause needs Running, Cancel
 * needs Running, Paused or Failed, and Retry needs the latest run to be Failed.
 */
package zendatra.elasticsearch.ingestor;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.health.ElasticSearchHealthMonitor;
import zendatra.elasticsearch.indexer.ElasticSearchIndexerUtils;
import zendatra.server.IndexerMonitor;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.alert.AlertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ElasticSearchIngestorImplementor
 * Implements the elasticsearch index migration actions.
 */
public class ElasticSearchIngestorImplementor
{

    /**
     * Initiates the elasticsearch index migration.
     *
     * @param ws
     *            instance of a workspace
     * @param binder
     *            instance of a DataBinder
     * @param service
     *            instance of a Service
     * @throws ServiceException,DataException
     */
    public static void performSearchIndexMigration(Workspace ws, DataBinder binder, Service service)
                    throws ServiceException, DataException
    {
        // dMigrationUser is set first because the Resume and Retry initializers read it back from
        // the binder for their status update.
        binder.putLocal("dMigrationUser", service.getUserData().m_name);
        String action = binder.getLocal("Action");
        if ("Start".equalsIgnoreCase(action))
        {
            initializeForStartMigration(ws, binder);
        } else if ("Resume".equalsIgnoreCase(action))
        {
            initializeForResumeMigration(ws, binder);
        } else if ("Pause".equalsIgnoreCase(action))
        {
            initializeForPauseMigration(ws, service.getUserData().m_name);
        } else if ("Cancel".equalsIgnoreCase(action))
        {
            initializeForCancelMigration(ws, service.getUserData().m_name);
        } else if ("Retry".equalsIgnoreCase(action))
        {
            initializeForRetryMigration(ws, binder);
        } else
        {
            // An unknown or missing Action throws before the monitor is invoked.
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationActionInvalid", null, null));
        }

        // Reached only after an initializer has succeeded. For Pause and Cancel, the binder
        // reaches the monitor without the run fields that the other actions fill in.
        ElasticSearchIngestorMonitor.performMigrationAction(binder);
    }

    /**
     * Prepare migration run history
     *
     * @param ws
     *            instance of a workspace
     * @param batchBinder
     *            instance of a DataBinder
     * @param isInsert
     *            true for add in the batch and false for update in the batch
     * @throws DataException
     */
    public static void prepareBatchMigrationRunHistory(Workspace ws, DataBinder batchBinder, boolean isInsert)
                    throws DataException
    {
        // Insert mode uses IesMigrationHistoryRunMeta with a fixed InProcess remark. Update mode
        // uses UesMigrationHistoryRunMeta and takes each row's own remark.
        String migrationRemark = "";
        String historyQuery = "UesMigrationHistoryRunMeta";
        if (isInsert)
        {
            historyQuery = "IesMigrationHistoryRunMeta";
            migrationRemark = "InProcess";
        }

        // One binder is reused for every row. dMigrationRun is shared by all rows, while dDocName,
        // dMigratedToES and dMigrationRemark are overwritten for each row before it is queued.
        DataBinder historyBinder = new DataBinder();
        historyBinder.putLocal("dMigrationRun", batchBinder
                                                .getLocal("dMigrationRun"));
        // MigrationBatchSet must be present in batchBinder, and the loop walks it from the first
        // row to the end.
        ResultSet batchRS = batchBinder.getResultSet("MigrationBatchSet");
        batchRS.first();
        while (batchRS.isRowPresent())
        {
            String migratedToES = batchRS
                                    .getStringValueByName("dMigratedToES");
            // A missing or empty dMigratedToES is recorded as 0.
            if ((migratedToES == null) || (migratedToES.isEmpty()))
            {
                migratedToES = "0";
            }

            if (!isInsert)
            {
                migrationRemark = batchRS
                                    .getStringValueByName("dMigrationRemark");
                // In update mode an empty remark becomes Batch failure, so a row with no
                // dMigrationRemark is stored with that text.
                if ((migrationRemark == null) || (migrationRemark.isEmpty()))
                {
                    migrationRemark = "Batch failure";
                }
            }

            historyBinder.putLocal("dDocName",
                                            batchRS.getStringValueByName("dDocName"));
            historyBinder.putLocal("dMigratedToES", migratedToES);
            historyBinder.putLocal("dMigrationRemark", migrationRemark);

            // dID is supplied only for inserts. Update rows carry just the run, name, migrated
            // flag and remark.
            if (isInsert)
            {
                historyBinder.putLocal("dID", batchRS
                                                .getStringValueByName("dID"));
            }

            // Rows are only queued with addBatch here; nothing in this method executes the batch.
            ws.addBatch(historyQuery, historyBinder);
            batchRS.next();
        }
    }

    /**
     * Update for migration complete
     *
     * @param ws
     *            instance of a workspace
     * @param user
     *            name of user performing migration
     * @param runStr
     *            name of migration job
     * @throws DataException,ServiceException
     */
    public static void updateForMigrationComplete(Workspace ws, String user, String runStr)
                    throws DataException,
                    ServiceException
    {
        // Failed is the default outcome. It becomes Completed only when the failed-item count for
        // runStr is absent or zero.
        String migrationStatus = "Failed";

        DataBinder historyStateBinder = new DataBinder();
        historyStateBinder.putLocal("dMigrationRun", runStr);
        ResultSet failedItemsResultSet = ws.createResultSet(
                        "QesMigrationHistoryFailMetaCount", historyStateBinder);
        // The first column of the count query is parsed as an integer. A count of 0, or no row at
        // all, marks the run complete, while a count of 3 keeps it Failed and skips all the
        // cleanup below.
        if (failedItemsResultSet.isEmpty()
                        || (0 == Integer.valueOf(failedItemsResultSet.getStringValue(0)).intValue()))
        {
            // Set isMigrationComplete flag in DB once current migration job is complete without any failed items.
            ElasticSearchUtils.updateMigrationCompletionStatus(ws, "1");

            migrationStatus = "Completed";
            // After the completion flag is set, this switches the search index and removes the
            // migration and rebuild alerts. It then marks the index settings up to date and clears
            // the cluster health alerts, all before the final status update.
            ElasticSearchUtils.setSearchIndex();

            // Delete existing alerts asking user to perform ES migration and trigger index rebuild
            AlertUtils.deleteAlertSimple("ElasticSearchMigrationWarning");
            AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");

            // Clear the Collection to be Reindexed alert
            ElasticSearchUtils.clearFullRebuildCollectionAlert();

            // Clear the ElasticSearch Reindex Alert
            ElasticSearchUtils.clearESReindexAlert();

            // Mark the index settings config as up to date.
            ElasticSearchUtils.updateConfigTrackerMeta(ws, "ES_INDEX_SETTINGS_UPTODATE", "1");

            // Clear the cluster health alerts.
            ElasticSearchHealthMonitor.getInstance().clearClusterHealthAlerts();

            // Trigger an index update cycle.
            try {
                Report.trace("elasticsearch", "About to trigger update cycle.", null);
                // An update indexing cycle is requested with an empty argument map. Any exception
                // here is only logged and does not stop the status update below.
                Map defaultArgs = new HashMap();
                IndexerMonitor.adjustIndexing("update", 4, defaultArgs, true);
            } catch(Exception se) {
                Report.error("elasticsearch", "Failed to trigger update cycle.", se);
            }
        }

        Report.trace("elasticsearch",
                        "Update migration status before completing the migration job.", null);

        // The tracker status is written on both paths, so a run always leaves this method as
        // Completed or Failed.
        ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, runStr);
    }

    /**
     * Update for incremental migration complete
     *
     * @param ws
     *            instance of a workspace
     * @param user
     *            name of user performing migration
     * @param runStr
     *            name of migration job
     * @throws DataException,ServiceException
     */
    public static void updateForIncrementalMigrationComplete(Workspace ws, String user, String runStr)
                    throws DataException,
                    ServiceException
    {
        // Uses the same failed-item test as the full completion path. A clean run here only sets
        // the completion flag and the Completed status, with no index switch, alert cleanup or
        // update cycle.
        String migrationStatus = "Failed";

        DataBinder historyStateBinder = new DataBinder();
        historyStateBinder.putLocal("dMigrationRun", runStr);
        ResultSet failedItemsResultSet = ws.createResultSet(
                "QesMigrationHistoryFailMetaCount", historyStateBinder);
        if (failedItemsResultSet.isEmpty()
                || (0 == Integer.valueOf(failedItemsResultSet.getStringValue(0)).intValue()))
        {
            // Set isMigrationComplete flag in DB once current migration job is complete without any failed items.
            ElasticSearchUtils.updateMigrationCompletionStatus(ws, "1");

            migrationStatus = "Completed";
        }

        Report.trace("elasticsearch",
                "Update migration status before completing the migration job.", null);

        ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, runStr);
    }

    private static void initializeForStartMigration(Workspace ws, DataBinder binder)
                    throws DataException,
                    ServiceException
    {

        boolean useIncrementalMigration = DataBinderUtils.getLocalBoolean(binder, "useIncrementalMigration", false);
        // The Running/Paused guard applies only to full migrations; an incremental start does not
        // check for an active run.
        if (!useIncrementalMigration)
        {
            DataBinder stateBinder = new DataBinder();
            stateBinder.putLocal("dMigrationStates", "Running,Paused");
            ResultSet rs = ws.createResultSet(
                            "QesMigrationTrackerStatusMeta", stateBinder);
            if ((rs != null) && (!rs.isEmpty()))
            {
                throw new ServiceException(LocaleUtils.encodeMessage(
                                "csElasticSearchMigrationStatusError", null, null));
            }
        }

        // The index, the history table and the sequence are rebuilt for every full migration. For
        // an incremental one they are rebuilt only when hasIndexerChanged reports a change for the
        // Elasticsearch engine; otherwise the existing index and history are kept.
        if (!useIncrementalMigration || SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName))
        {
            String collectionID = ElasticSearchUtils.getSearchIndex();

            //drop and recreate the elastic search index
            Report.trace("elasticsearch", "Drop and recreate of elasticsearch index started.", null);
            ElasticSearchIndexerUtils.createCollection(ws, collectionID);
            Report.trace("elasticsearch", "Drop and recreate of elasticsearch index ended.", null);

            // clean up all existing data from history auditing table.
            Report.trace("elasticsearch", "Cleanup of history auditing started.", null);
            Properties props = new Properties();
            String tableToTruncate = "ESMigrationHistory";
            // In EBR mode the table name gets a trailing underscore before the truncate query
            // runs.
            if(WorkspaceUtils.EBRModeActive(ws)) {
                tableToTruncate = tableToTruncate + "_";
            }
            props.put("tableName", tableToTruncate);
            PropParameters params = new PropParameters(props);
            ws.execute("TesMigrationHistoryCleanup", params);
            Report.trace("elasticsearch", "Cleanup of history auditing ended.", null);

            //drop and recreate the sequence- IDCSEQESMIGRATIONHISTORY
            Report.trace("elasticsearch", "Drop and recreate SEQ started.", null);
            // A failed drop is only traced as a missing sequence, so the create that follows still
            // runs; an error from that create propagates.
            try {
                ws.execute("DropSeqMigrationHistory", null);
            } catch(DataException de) {
                Report.trace("elasticsearch", "Sequence does not exist. Will attempt to create.", null);
            }
            ws.execute("CreateSeqMigrationHistory", null);
            Report.trace("elasticsearch", "Drop and recreate SEQ completed.", null);
        }

        // Tried on every start, so the sequence exists even when the rebuild block was skipped. An
        // error here is logged as info and ignored.
        try {
            ws.execute("CreateSeqMigrationHistory", null);
        } catch(Exception e) {
            Report.info("elasticsearch", "IDCSEQESMIGRATIONHISTORY Sequence already exists.", null);
        }

        //populate fields in binder required for migration start
        binder.putLocal("dMigrationRun", String.valueOf(ElasticSearchIngestorUtils.getNextMigrationRun(ws)));
        binder.putLocal("dMigrationStatus", "Running");
        binder.putLocal("dMigrationIndex", ElasticSearchIngestorUtils.getMigrationIndex(binder, ws));
        binder.putLocal("dMigrationBatchSize",
                        String.valueOf(ElasticSearchIngestorUtils.getMigrationBatchSize(binder)));
        binder.putLocal("dESServerData",ElasticSearchUtils.getElasticServerInfo());

        Report.trace("elasticsearch",
                        "Populate migration tracker meta before starting the migration job.", null);
        // The tracker row is inserted from the binder. It picks up the run number, Running status,
        // index, batch size and server data set above, along with the request's other locals.
        ws.execute("IesMigrationTrackerMeta", binder);

        // Prepare the search collection config.
        ElasticSearchUtils.prepareSearchCollectionConfig();
    }

    private static void initializeForResumeMigration(Workspace ws, DataBinder binder)
                    throws DataException,
                    ServiceException
    {
        // Resume works only from a Paused run. The first matching tracker row supplies the run
        // number, settings, counters and lastBatchedDID, which are copied into the binder for the
        // monitor.
        DataBinder stateBinder = new DataBinder();
        stateBinder.putLocal("dMigrationStates", "Paused");
        ResultSet rs = ws.createResultSet(
                        "QesMigrationTrackerStatusMeta", stateBinder);
        if ((rs != null) && (!rs.isEmpty()))
        {
            rs.first();
            binder.putLocal("dMigrationRun",
                            rs.getStringValueByName("dMigrationRun"));
            binder.putLocal("dMigrationStatus",
                            rs.getStringValueByName("dMigrationStatus"));
            binder.putLocal("dMigrationIndex",
                            rs.getStringValueByName("dMigrationIndex"));
            binder.putLocal("dMigrationBatchSize",
                            rs.getStringValueByName("dMigrationBatchSize"));
            binder.putLocal("dIsMetaOnly",
                            rs.getStringValueByName("dIsMetaOnly"));
            binder.putLocal("dESServerData",
                            rs.getStringValueByName("dESServerData"));
            binder.putLocal("dTotalItemsCount",
                            rs.getStringValueByName("dTotalItemsCount"));
            binder.putLocal("dProcessedItemsCount",
                            rs.getStringValueByName("dProcessedItemsCount"));
            binder.putLocal("dFailedItemsCount",
                        rs.getStringValueByName("dFailedItemsCount"));
            binder.putLocal("lastBatchedDID",
                        rs.getStringValueByName("lastBatchedDID"));

            String user = binder
                            .getLocal("dMigrationUser");
            String runStr = rs.getStringValueByName("dMigrationRun");
            Report.trace("elasticsearch",
                            "Update migration status before resuming the migration job.", null);
            // The binder still holds Paused as dMigrationStatus while the tracker row is set to
            // Running.
            ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", runStr);
        } else
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationStatusInvalid", null, "Paused"));
        }
    }

    private static void initializeForPauseMigration(Workspace ws, String user)
                    throws DataException,
                    ServiceException
    {
        // Pause requires a Running run. Only the tracker status changes, and no run fields are
        // placed in any binder.
        DataBinder stateBinder = new DataBinder();
        stateBinder.putLocal("dMigrationStates", "Running");
        ResultSet rs = ws.createResultSet(
                        "QesMigrationTrackerStatusMeta", stateBinder);
        if ((rs != null) && (!rs.isEmpty()))
        {
            rs.first();
            String runStr = rs.getStringValueByName("dMigrationRun");

            Report.trace("elasticsearch",
                            "Update migration status before pausing the migration job.", null);
            ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Paused", runStr);
        } else
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationStatusInvalid", null, "Running"));
        }
    }

    private static void initializeForCancelMigration(Workspace ws, String user)
                    throws DataException,
                    ServiceException
    {
        // Cancel accepts a Running, Paused or Failed run and marks the first matching one
        // Canceled.
        DataBinder stateBinder = new DataBinder();
        stateBinder.putLocal("dMigrationStates", "Running,Paused,Failed");
        ResultSet rs = ws.createResultSet(
                        "QesMigrationTrackerStatusMeta", stateBinder);
        if ((rs != null) && (!rs.isEmpty()))
        {
            rs.first();
            String runStr = rs.getStringValueByName("dMigrationRun");

            Report.trace("elasticsearch",
                            "Update migration status before canceling the migration job.", null);
            ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Canceled", runStr);
        } else
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationStatusInvalid", null, "Running/Paused/Failed"));
        }
    }

    private static void initializeForRetryMigration(Workspace ws, DataBinder binder)
                    throws DataException,
                    ServiceException
    {
        // Retry needs an explicit dMigrationRun from the request.
        String migrationRunStr = binder.getLocal("dMigrationRun");
        if (migrationRunStr == null || migrationRunStr.isEmpty())
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationRunEmpty", null, null));
        }

        // Only the latest run can be retried. When getNextMigrationRun returns 5 the latest run is
        // 4, so a request for run 3 is rejected. A non-numeric run value fails in Integer.valueOf.
        int latestMigrationRun = ElasticSearchIngestorUtils.getNextMigrationRun(ws) - 1;
        int migrationRun = Integer.valueOf(migrationRunStr);
        if (latestMigrationRun != migrationRun)
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationRetryInvalid", null, null));
        }

        // The tracker row for the requested run is looked up with the binder's dMigrationRun, and
        // its status must be Failed.
        ResultSet runRS = ws.createResultSet("QesMigrationTrackerRunMeta", binder);
        runRS.first();
        String status = runRS
                        .getStringValueByName("dMigrationStatus");
        int totalItemsCount = Integer.valueOf(
                        runRS.getStringValueByName("dTotalItemsCount")).intValue();
        int processedItemsCount = Integer
                        .valueOf(runRS
                                        .getStringValueByName("dProcessedItemsCount")).intValue();

        if (!("Failed".equalsIgnoreCase(status)))
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationRetryInvalid", null, null));
        }

        // The binder receives Failed here, although the tracker is set to Running at the end of
        // this method.
        binder.putLocal("dMigrationStatus", status);

        binder.putLocal("dMigrationIndex",
                        runRS.getStringValueByName("dMigrationIndex"));
        binder.putLocal("dMigrationBatchSize",
                        runRS.getStringValueByName("dMigrationBatchSize"));
        binder.putLocal("dIsMetaOnly",
                        runRS.getStringValueByName("dIsMetaOnly"));
        binder.putLocal("dESServerData",
                        runRS.getStringValueByName("dESServerData"));
        binder.putLocal("dTotalItemsCount",
                        runRS.getStringValueByName("dTotalItemsCount"));
        binder.putLocal("dProcessedItemsCount",
                        runRS.getStringValueByName("dProcessedItemsCount"));
        binder.putLocal("dFailedItemsCount",
                        runRS.getStringValueByName("dFailedItemsCount"));
        binder.putLocal("lastBatchedDID",
                        runRS.getStringValueByName("lastBatchedDID"));

        String user = binder
                        .getLocal("dMigrationUser");
        Report.trace("elasticsearch",
                        "Update migration status before retrying the migration job.", null);
        ElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", migrationRunStr);
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
