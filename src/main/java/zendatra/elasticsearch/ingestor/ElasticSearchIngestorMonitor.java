/*
 * Runs one background migration pass that reads document revisions from the system workspace in
 * ID-ordered pages and hands each page to the ingestor thread pool for indexing in Elasticsearch.
 * performMigrationAction is the entry point: start, resume and retry set the shared active flag
 * and launch a single monitor thread if none exists, while pause and cancel only clear the flag.
 * The monitor's run loop reads its settings from the static binder and keeps paging until no rows
 * remain or the flag is cleared. Its finally block records completion and shuts the executor down.
 * The static binder is replaced on every action call, so the finally block sees the latest action,
 * not the one that started the thread.
 */
package zendatra.elasticsearch.ingestor;

import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

import java.math.BigInteger;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background thread that migrates existing document revisions to Elasticsearch in batches,
 * handing each batch to the ingestor thread pool.
 **/
public class ElasticSearchIngestorMonitor extends Thread {

    /**
     * One system workspace is shared by the paging queries, the transactional progress updates and
     * every batch thread built from it.
     */
    private static Workspace ws = WorkspaceUtils.getWorkspace("system");

    /**
     * Holds at most one monitor. It is set by init and reset to null at the end of run, so a later
     * start can create a new thread.
     */
    private static Thread s_monitor;
    private static ThreadPoolExecutor s_threadExecutor;
    private static DataBinder s_dataBinder;
    /**
     * Checked on each pass of the paging loop, so clearing it stops paging after the current page.
     * Batches already submitted to the executor are not withdrawn.
     */
    private static volatile boolean s_isMigrationActive = false;
    /**
     * Set by performIndexMigrationToES only when the chosen incremental filter has both a start
     * and an end value. They decide which range parameters are added to each page query.
     */
    private boolean dIDFiltering = false;
    private boolean dInDateFiltering = false;
    /**
     * Set when the paging loop ends because no rows remain.
     */
    private boolean migrationDone = false;
    /**
     * Set when the paging loop ends because the active flag was cleared by a pause or cancel.
     */
    private boolean migrationStopped = false;

    /**
     * Returns true only when it has just created a new monitor, which tells startMigration to
     * start the thread exactly once. The executor reference is taken at the same time and reused
     * until run shuts it down.
     */
    private static synchronized boolean init()
    {
        if(s_monitor == null){
            s_monitor = new ElasticSearchIngestorMonitor();
            s_monitor.setName("ES-MigrationThread");
            s_threadExecutor = ElasticSearchIngestorThread.getThreadExecutor();
            return true;
        }
        return false;
    }

    /**
     * The binder is stored before the action is read, so even a pause or cancel request replaces
     * the settings that the running thread reads in its finally block. Action values other than
     * the five listed are ignored.
     */
    public static void performMigrationAction(final DataBinder binder){
        s_dataBinder = binder;
        String action = s_dataBinder.getLocal("Action");
        switch(action.toLowerCase()) {
        case "start":
        case "resume":
        case "retry":
            startMigration();
            break;
        case "cancel":
        case "pause":
            stopMigration();
            break;
        }
    }

    /**
     * If a monitor already exists, only the flag is set again. A resume that arrives while the old
     * thread is still alive lets its loop continue rather than starting a second thread.
     */
    private static synchronized void startMigration(){
        s_isMigrationActive = true;
        if(init()){
            s_monitor.start();
        }
    }

    /**
     * Only clears the flag when a monitor exists, and never interrupts the thread.
     */
    private static synchronized void stopMigration(){
        if(s_monitor != null){
            s_isMigrationActive = false;
        }
    }

     @Override
     public void run() {
         try {
             performIndexMigrationToES();
         } catch (final ServiceException se) {
             Report.trace("elasticsearch", "Exception in ElasticSearchIngestorMonitor run().", se);
         } finally {
             try {
                 // Because a pause or cancel call replaces s_dataBinder, completion is recorded
                 // only when the paging loop ran out of rows and the most recent action was start,
                 // resume or retry. A paused run is therefore not marked complete.
                 String action = s_dataBinder.getLocal("Action");
                 if(migrationDone && ("Start".equalsIgnoreCase(action) ||
                         "Resume".equalsIgnoreCase(action) ||
                         "Retry".equalsIgnoreCase(action)))
                 {
                     String runStr = s_dataBinder.getLocal("dMigrationRun");
                     String user = s_dataBinder.getLocal("dMigrationUser");
                     boolean useIncrementalMigration = DataBinderUtils.getBoolean(s_dataBinder,
                             "useIncrementalMigration", false);
                     // The completion update is chosen from the binder flag as supplied, even when
                     // performIndexMigrationToES fell back to a full migration because no filter
                     // range was given.
                     if (!useIncrementalMigration) {
                         ElasticSearchIngestorImplementor.updateForMigrationComplete(ws, user, runStr);
                     } else {
                         ElasticSearchIngestorImplementor.updateForIncrementalMigrationComplete(ws, user, runStr);
                     }
                 }
                 //Clearing the fields
                 s_monitor = null;
                 // Clears any pending interrupt status of this thread before the executor shutdown
                 // call below.
                 Thread.interrupted();
                 ElasticSearchIngestorThread.threadExecutorShutdown(s_threadExecutor, 5, TimeUnit.SECONDS, true);
                 s_threadExecutor.purge();
                 // A start, resume or retry that came after the loop had stopped found this
                 // monitor still alive and only set the flag, so a new monitor runs it now.
                 if (migrationStopped && s_isMigrationActive) {
                     startMigration();
                 }
             } catch (Exception ex) {
                 Report.trace("elasticsearch", "Exception in ElasticSearchIngestorMonitor run-finally().", ex);
             }
         }
     }

    /**
     * Works out the query and the starting position first, then loops. Each page covers a range of
     * IDs from pageStart to pageEnd. After a page is indexed, progress is persisted and the page
     * is submitted. An empty page moves the position to the next existing ID, or ends the loop if
     * there is none.
     */
    private void performIndexMigrationToES() throws ServiceException {
        String migrationRunStr = s_dataBinder.getLocal("dMigrationRun");
        String migrationUser = s_dataBinder.getLocal("dMigrationUser");
        String isMetaOnlyStr = s_dataBinder.getLocal("dIsMetaOnly");
        String totalItemsCount = s_dataBinder.getLocal("dTotalItemsCount");
        String migrationIndex = s_dataBinder.getLocal("dMigrationIndex");
        int migrationRun = Integer.valueOf(migrationRunStr);
        // The batch size defaults to 15 when dMigrationBatchSize is missing.
        int migrationBatchSize = DataBinderUtils.getInteger(s_dataBinder,
                "dMigrationBatchSize", 15);
        BigInteger pageSizeCounter = BigInteger.ZERO;
        // Starts from the count saved by an earlier run, so a resumed migration keeps adding to
        // its previous total instead of counting from zero.
        BigInteger processedItemsCount = NumberUtils.parseBigInteger(
                s_dataBinder.getAllowMissing("dProcessedItemsCount"), 0L);
        String itemsQuery = "QmetaIndexPagination";
        String action = s_dataBinder.getLocal("Action");
        String dIDStart = "", dIDEnd = "", dInDateStart = "", dInDateEnd = "";
        boolean useIncrementalMigration = DataBinderUtils.getBoolean(s_dataBinder,
                "useIncrementalMigration", false);

        if (useIncrementalMigration) {
            //Check if the incremental filters such as DID range and date range are not empty
            String migrationFilter = s_dataBinder.getLocal("migrationFilter");
            if ("dID".equals(migrationFilter)) {
                dIDStart = s_dataBinder.getLocal("dIDStart");
                dIDEnd = s_dataBinder.getLocal("dIDEnd");
                if (dIDStart != null && !dIDStart.trim().isEmpty() && dIDEnd != null && !dIDEnd.trim().isEmpty()) {
                    itemsQuery = "QmetaIndexPaginationDidRange";
                    dIDFiltering = true;
                }
            } else if ("dInDate".equals(migrationFilter)) {
                dInDateStart = s_dataBinder.getLocal("dInDateStart");
                dInDateEnd = s_dataBinder.getLocal("dInDateEnd");
                if (dInDateStart != null && !dInDateStart.trim().isEmpty() && dInDateEnd != null && !dInDateEnd.trim().isEmpty()) {
                    itemsQuery = "QmetaIndexPaginationDateRange";
                    dInDateFiltering = true;
                }
            }
            // An incremental request whose filter lacks a start or end value falls back to the
            // plain full-pagination query.
            if (!(dIDFiltering || dInDateFiltering)) {
                useIncrementalMigration = false;
                itemsQuery = "QmetaIndexPagination";
            }
        }

        // Start and resume page by document ID. Retry pages by history ID, reading rows recorded
        // for this migration run.
        if (!"Retry".equalsIgnoreCase(action)) {
            if (null == dIDStart || dIDStart.trim().isEmpty()) {
                // Without an explicit dID range, paging resumes from lastBatchedDID in the binder,
                // or from 0 when the value is absent.
                dIDStart = s_dataBinder.getAllowMissing("lastBatchedDID");
            }
            BigInteger lastBatchedDID = NumberUtils.parseBigInteger(dIDStart, 0L);
            try {
                String minIDStr = "";
                // With a date filter the first ID comes from the start of the release-date range.
                // With a dID filter, or for a full migration, it is the smallest revision ID found
                // from lastBatchedDID onward.
                if (useIncrementalMigration && !(useIncrementalMigration && dIDFiltering)) {
                    if (useIncrementalMigration && dInDateFiltering) {
                        //get the first record greater than ReleaseDateStart
                        minIDStr = getNextMinIDByReleaseDate(dInDateStart);
                    }
                } else {
                    minIDStr = getNextMinID(lastBatchedDID);
                }
                BigInteger minID = NumberUtils.parseBigInteger(minIDStr, lastBatchedDID);
                //Start pageSizeCounter from smallest ID greater than lastBatchedDID
                pageSizeCounter = minID;
                if (Report.m_verbose) {
                    Report.trace("elasticsearch", "Start from min dID = " + minID.toString(), null);
                }
            } catch (final DataException de) {
                throw new ServiceException(de);
            }
        } else {
            itemsQuery = "QdocNameMetaIndexRetryPagination";
            try {
                //Need to get the minimum histID for the first to start from
                String minHistID = getNextMinIDForRetry(migrationRunStr,pageSizeCounter);
                pageSizeCounter = NumberUtils.parseBigInteger(minHistID, 1L);
            } catch (final DataException de) {
                throw new ServiceException(de);
            }
        }
        boolean dataExists = true;
        while(dataExists && s_isMigrationActive){
            // When the executor queue is full, the loop goes round again at once without querying,
            // and it keeps doing so until the queue has room or the flag is cleared.
            if(ElasticSearchIngestorThread.isThreadExecutorQueueFull(s_threadExecutor)) {
                continue;
            }
            try {
                DataBinder queryBinder = new DataBinder();
                queryBinder.putLocal("dMigrationRun", migrationRunStr);
                queryBinder.putLocal("pageStart",String.valueOf(pageSizeCounter));
                // The page range is inclusive. For example, pageStart 100 with batch size 15 gives
                // pageEnd 114.
                queryBinder.putLocal("pageEnd",String.valueOf(
                        pageSizeCounter.add(BigInteger.valueOf(migrationBatchSize - 1))));
                if (Report.m_verbose) {
                    Report.trace("elasticsearch", "pageStart=" + queryBinder.getLocal("pageStart"), null);
                    Report.trace("elasticsearch", "pageEnd=" + queryBinder.getLocal("pageEnd"), null);
                }

                if (useIncrementalMigration) {
                    if (dIDFiltering) {
                        queryBinder.putLocal("dIDStart", dIDStart);
                        queryBinder.putLocal("dIDEnd", dIDEnd);
                    } else if (dInDateFiltering) {
                        queryBinder.putLocal("dInDateStart", dInDateStart);
                        queryBinder.putLocal("dInDateEnd", dInDateEnd);
                    }
                }
                ResultSet rset = ws.createResultSet(itemsQuery,queryBinder);
                rset.setDateFormat(LocaleResources.m_bulkloadFormat);
                DataResultSet migrationBatchDRS = new DataResultSet();
                // The rows are copied into a DataResultSet so they can be moved between by row
                // index below and carried in the batch binder.
                migrationBatchDRS.copy(rset);

                if(!migrationBatchDRS.isEmpty()) {
                    BigInteger prevPageSizeCounter = pageSizeCounter;
                    if (!"Retry".equalsIgnoreCase(action)) {
                        if (Report.m_verbose) {
                            Report.trace("elasticsearch", "migrationBatchDRS not empty, count=" +
                                    migrationBatchDRS.getNumRows(), null);
                        }
                        //Using pagination it is possible that duplicate items will be fetched as the set changes.
                        //Adding +1 to skip the last fetched DID.
                        migrationBatchDRS.setCurrentRow(migrationBatchDRS.getNumRows() - 1);
                        // For example, if the last row of the page has dID 130, the next page
                        // starts at 131, whatever pageEnd was.
                        pageSizeCounter = NumberUtils.parseBigInteger(migrationBatchDRS.getStringValueByName("dID"), pageSizeCounter);
                        pageSizeCounter =pageSizeCounter.add(BigInteger.ONE);
                        migrationBatchDRS.setCurrentRow(0);
                    }else{
                        // For retries the counter advances past the whole page range. For
                        // example, start 1 with batch size 15 gives a next start of 16.
                        pageSizeCounter = pageSizeCounter.add(BigInteger.valueOf(migrationBatchSize));
                    }
                    processedItemsCount = processedItemsCount.add(BigInteger.valueOf(migrationBatchDRS.getNumRows()));

                    //Create binder for the batched items with metadata
                    DataBinder batchBinder = new DataBinder();
                    batchBinder.putLocal("actionType", "index");
                    batchBinder.putLocal("dMigrationRun", migrationRunStr);
                    batchBinder.putLocal("dMigrationUser", migrationUser);
                    batchBinder.putLocal("dMigrationIndex", migrationIndex);
                    batchBinder.putLocal("dIsMetaOnly", isMetaOnlyStr);
                    batchBinder.putLocal("dTotalItemsCount", totalItemsCount);
                    batchBinder.putLocal("dProcessedItemsCount",
                            String.valueOf(processedItemsCount));
                    batchBinder.addResultSet("MigrationBatchSet", migrationBatchDRS);

                    if (!"Retry".equalsIgnoreCase(action)) {
                        //Start transaction
                        boolean inTran = false;
                        try {
                            ws.beginTran();
                            inTran = true;
                            Report.trace("elasticsearch", "Updating the processed count to :" + processedItemsCount, null);
                            // The new processed count and the next page start are written in the
                            // same transaction as the batch history, so the saved progress always
                            // matches the history rows.
                            ElasticSearchIngestorUtils.updateMigrationBatchCount(ws, migrationRun, processedItemsCount,
                                    pageSizeCounter);

                            //Update the batch's migration run history with the metadata before handing it off for execution
                            Report.trace("elasticsearch", "Updating the batch's migration run history for auditing", null);
                            // The history rows are prepared on the workspace's batch, which the
                            // next statement runs before the commit.
                            ElasticSearchIngestorImplementor.prepareBatchMigrationRunHistory(ws, batchBinder, true);

                            //Execute the batch
                            ws.executeBatch();
                            //Commit
                            ws.commitTran();
                            inTran = false;
                        } catch (final Exception e) {
                            Report.error("elasticsearch", "Failed to update migration batch", e);
                        }finally{
                            // inTran is still true only if an exception occurred before the
                            // commit. In that case the counters are restored to their values
                            // before this page and the transaction is rolled back. The continue
                            // then re-queries the same page instead of submitting it.
                            if(inTran){
                                pageSizeCounter = prevPageSizeCounter;
                                processedItemsCount = processedItemsCount.subtract(
                                        BigInteger.valueOf(migrationBatchDRS.getNumRows()));
                                ws.rollbackTran();
                                Report.error("elasticsearch", "Rollback migration batch update", null);
                                //Retry the same batch without submitting it
                                continue;
                            }else {
                                // After a successful commit, or when beginTran itself failed, any
                                // statements still queued on the workspace are discarded.
                                ws.clearBatch();
                            }
                        }
                    }
                    // The batch thread is submitted only after its progress and history were
                    // committed. Retry batches skip the transaction and are always submitted.
                    ElasticSearchIngestorThread thread = new ElasticSearchIngestorThread(ws,batchBinder,
                            useIncrementalMigration);
                    s_threadExecutor.submit(thread);
                } else {
                    if (Report.m_verbose) {
                        Report.trace("elasticsearch", "migrationBatchDRS is empty", null);
                    }
                    if (!"Retry".equalsIgnoreCase(action)) {
                        //There are gaps in the dID set. So fetch the next smallest dID and move to that point.
                        //If there is no larger dID, then we are done.
                        String minIDStr = getNextMinID(pageSizeCounter);
                        BigInteger nextMinID = NumberUtils.parseBigInteger(minIDStr, pageSizeCounter);

                        //If there are no items remaining, pageSizeCounter should be forced to be same as nextMinID
                        if (Report.m_verbose) {
                            Report.trace("elasticsearch", "pageSizeCounter=" + pageSizeCounter.toString(), null);
                            Report.trace("elasticsearch", "nextMinID=" + nextMinID.toString(), null);
                        }
                        if (nextMinID.compareTo(pageSizeCounter) > 0) {
                            pageSizeCounter = nextMinID;
                            if (Report.m_verbose) {
                                Report.trace("elasticsearch", "Setting pageSizeCounter=nextMinID", null);
                            }
                        } else if (nextMinID.equals(pageSizeCounter)) {
                            dataExists = false;
                            if (Report.m_verbose) {
                                Report.trace("elasticsearch", "No more data to migrate", null);
                            }
                        }
                    } else {
                        // Retries handle gaps in the same way, using history IDs for the current
                        // migration run.
                        String minHistIDStr = getNextMinIDForRetry(migrationRunStr, pageSizeCounter);
                        BigInteger nextMinHistID = NumberUtils.parseBigInteger(minHistIDStr, pageSizeCounter);
                        if (nextMinHistID.compareTo(pageSizeCounter) > 0) {
                            pageSizeCounter = nextMinHistID;
                        } else if (nextMinHistID.equals(pageSizeCounter)) {
                            dataExists = false;
                        }
                    }
                }
            } catch (Exception ex) {
                // A failed page is logged and the loop tries again from the same position.
                Report.error("elasticsearch", "Exception in loadElasticIndexes().", ex);
            }
        }
        migrationDone = !dataExists;
        migrationStopped = dataExists;
        // Called when the loop ends normally, with a one-hour timeout for submitted batches. The
        // finally block in run then calls the shutdown again with a five-second timeout.
        ElasticSearchIngestorThread.threadExecutorShutdown(s_threadExecutor, 1, TimeUnit.HOURS, false);
    }

    /**
     * Returns the minID column of the first row of QMinRevIDForMigration for the given start ID,
     * or null when the query returns nothing.
     */
    private String getNextMinID(final BigInteger startID) throws DataException {
        String minID = null;
        final DataBinder binder = new DataBinder();
        binder.putLocal("startID", String.valueOf(startID));
        ResultSet minRS = ws.createResultSet("QMinRevIDForMigration", binder);
        if (minRS != null && !minRS.isEmpty()){
            minID = minRS.getStringValueByName("minID");
        }
        return minID;
    }

    /**
     * Same lookup as getNextMinID, but anchored at the start of the release-date range instead of
     * an ID.
     */
    private String getNextMinIDByReleaseDate(final String dInDateStart) throws DataException {
        String minID = null;
        final DataBinder binder = new DataBinder();
        binder.putLocal("dInDateStart", String.valueOf(dInDateStart));
        ResultSet minRS = ws.createResultSet("QMinRevIDForMigrationByReleaseDate", binder);
        if (minRS != null && !minRS.isEmpty()) {
            minID = minRS.getStringValueByName("minID");
        }
        return minID;
    }

    /**
     * Returns the smallest history ID for the run at or after startHistID, or null when there is
     * none. Callers treat null as no more rows to retry.
     */
    private String getNextMinIDForRetry(final String migrationRun, final BigInteger startHistID) throws DataException {
        String minHistID = null;
        final DataBinder binder = new DataBinder();
        binder.putLocal("dMigrationRun", migrationRun);
        binder.putLocal("startHistID", String.valueOf(startHistID));
        ResultSet histRS = ws.createResultSet("QMinHistIDForMigrationRetry", binder);
        if (histRS != null && !histRS.isEmpty()){
            minHistID = histRS.getStringValueByName("histID");
        }
        return minHistID;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
