/*
 * Serves two service actions for moving the search index to Elasticsearch. One fills the binder
 * for the migration status page, and the other validates a migration request and hands it to
 * ElasticSearchIngestorImplementor. The status action lists the engines to offer and copies the
 * tracker row, then sets Enable flags from that row's dMigrationStatus. The migration action
 * refuses to run when there are no items, or, outside incremental mode, when a full migration has
 * already completed.
 */
package zendatra.elasticsearch.ingestor;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.ActiveIndexState;

import java.util.Vector;

/**
 * ElasticSearchIngestorHandler
 * Service handler for the elasticsearch index migration.
 */
public class ElasticSearchIngestorHandler extends ServiceHandler
{

    /**
     * Loads elastic migration status screen.
     *
     * @throws ServiceException, DataException
     */
    public void loadElasticMigrationStatus() throws ServiceException, DataException
    {
        m_service.getServiceData().m_htmlPage = "ES_MIGRATION_STATUS_TEMPLATE";

        // EngineNames always starts with a METADATA row. A second row is added only when the
        // active index name begins with ots (ORACLETEXTSEARCH) or IdcColl (FULLTEXT), so any other
        // or null active index yields just the one row.
        DataResultSet searchEngineRS = new DataResultSet(new String[] {"EngineName"});
        m_binder.addResultSet("EngineNames", searchEngineRS);

        Vector engineMeta = new Vector();
        engineMeta.add("METADATA");
        searchEngineRS.addRow(engineMeta);

        String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
        if(activeIndex!=null && activeIndex.startsWith("ots")) {
            engineMeta = new Vector();
            engineMeta.add("ORACLETEXTSEARCH");
            searchEngineRS.addRow(engineMeta);
        } else if(activeIndex!=null && activeIndex.startsWith("IdcColl")) {
            engineMeta = new Vector();
            engineMeta.add("FULLTEXT");
            searchEngineRS.addRow(engineMeta);
        }

        Workspace ws = m_service.getWorkspace();
        DataResultSet migrationTrackerRS = new DataResultSet();
        // The tracker result set is added to the binder before it is filled, so the page still
        // gets MigrationTrackerMeta when it is empty and the method returns early.
        m_binder.addResultSet("MigrationTrackerMeta", migrationTrackerRS);
        ResultSet rs = ws.createResultSet("QesMigrationTrackerMeta", null);
        migrationTrackerRS.copy(rs);
        if (migrationTrackerRS == null || migrationTrackerRS.isEmpty())
        {
            return;
        }
        // Only the first tracker row is read. Running enables Pause and Cancel, Paused enables
        // Resume and Cancel, and Failed enables Retry and Cancel. Any other status sets no flag.
        migrationTrackerRS.first();
        String status = migrationTrackerRS.getStringValueByName("dMigrationStatus");
        if (status.equalsIgnoreCase("Running"))
        {
            m_binder.putLocal("PauseEnable", "True");
            m_binder.putLocal("CancelEnable", "True");
        } else if (status.equalsIgnoreCase("Paused"))
        {
            m_binder.putLocal("ResumeEnable", "True");
            m_binder.putLocal("CancelEnable", "True");
        } else if (status.equalsIgnoreCase("Failed"))
        {
            m_binder.putLocal("RetryEnable", "True");
            m_binder.putLocal("CancelEnable", "True");
        }
    }

    /**
     * Initiates the elasticsearch index migration.
     *
     * @throws ServiceException, DataException
     */
    public void performSearchIndexMigration() throws ServiceException, DataException
    {
        Workspace ws = m_service.getWorkspace();

        int totalItemsCount = ElasticSearchUtils.getTotalItemsCount(ws);
        // The count is put in the binder before the zero check, so it also travels with m_binder
        // to the implementor.
        m_binder.putLocal("dTotalItemsCount", String.valueOf(totalItemsCount));
        if (totalItemsCount <= 0)
        {
            throw new ServiceException(LocaleUtils.encodeMessage(
                            "csElasticSearchMigrationNoItem", null, null));
        }

        boolean useIncrementalMigration = DataBinderUtils.getLocalBoolean(m_binder, "useIncrementalMigration", false);

        if(useIncrementalMigration) {
            // Clear isMigrationComplete flag since we kick off a new round of migration.
            ElasticSearchUtils.updateMigrationCompletionStatus(ws, "0");
            if(Report.m_verbose) {
                Report.trace("elasticsearch", "Cleared migration completion status.", null);
            }
        }

        // A non-incremental request is rejected once the completion flag is set. An incremental
        // request has just cleared that flag, so it always passes this check. For example, a full
        // migration with the flag at 1 fails, while an incremental one resets the flag to 0 and
        // proceeds.
        if (!useIncrementalMigration && ElasticSearchUtils.isMigrationComplete(ws)) {
            throw new ServiceException(LocaleUtils.encodeMessage(
                    "csElasticSearchMigrationCompleteError", null, null));
        }

        ElasticSearchIngestorImplementor.performSearchIndexMigration(ws, m_binder, m_service);
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }

}
