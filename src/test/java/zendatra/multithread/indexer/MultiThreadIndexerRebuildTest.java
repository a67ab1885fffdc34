/*
 * Exercises rebuilds of the spare collection, cancelling a rebuild and switching search off and
 * on, all against one host booted in this JVM. Tests run in method-name order: cancelled rebuild,
 * search config, history rebuild, then the full-page rebuild. Each rebuild test starts
 * REBUILD_MTI_COLLECTION, steers it through rows written straight into the job and history tables,
 * and then polls the database until the expected state appears.
 */
package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.server.HostFixture;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

/**
 * rebuildCollection builds the spare collection from history (the live items' latest
 * revisions, also when a revision is deleted before or during the rebuild) and switches to it; a
 * cancelled rebuild removes its jobs; configureSearch sets IsDisableSearch, which the host's search
 * reads.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MultiThreadIndexerRebuildTest
{
  @BeforeAll
  static void configure()
  {
    // The long sync interval keeps the sync thread from deleting finished jobs while the rebuild
    // is being observed.
    HostFixture.configure("MTIRebuildCheckWaitTime=500\nIndexerRebuildPassWait=60\nMTIOTSActiveIndexSyncInterval=3600");
  }

  @Test
  void rebuildsTheSpareCollectionFromHistory() throws Exception
  {
    // Sets up three cases: MTIKEPT stays live, MTIGONE is deleted as a whole item, and MTIREVS
    // gets three revisions with the third deleted.
    IndexerTestSupport.checkin("MTIKEPT", "a.txt", "kept words");
    String gone = IndexerTestSupport.checkin("MTIGONE", "b.txt", "gone words");
    IndexerTestSupport.call("IdcService=DELETE_DOC&dDocName=MTIGONE");
    IndexerTestSupport.checkin("MTIREVS", "r.txt", "first revision");
    String rev2 = IndexerTestSupport.checkin("MTIREVS", "r.txt", "second revision");
    IndexerTestSupport.call("IdcService=DELETE_REV&dID=" + IndexerTestSupport.checkin("MTIREVS", "r.txt", "third revision"));
    // items lists each row of a table as dDocName:dID, sorted by name; latest keeps only each
    // name's highest dID in Revisions, the row the index should hold.
    String items = "SELECT LISTAGG(dDocName || ':' || dID, ',') WITHIN GROUP (ORDER BY dDocName) FROM ";
    String latest = items + "Revisions r WHERE dID = (SELECT MAX(dID) FROM Revisions WHERE dDocName = r.dDocName)";
    // Waits for the active index IdcText1 to match the latest live revisions, so the rebuild
    // starts from a settled state.
    IndexerTestSupport.waitFor(IndexerTestSupport.query(latest).getStringValue(0), 30, items + "IdcText1");
    // The spare id and its table name are read before the rebuild starts, because the spare
    // becomes the active index once the rebuild finishes.
    String spare = MultiThreadIndexerRebuildCollectionUtils.getTemporaryCollectionId();
    String table = MultiThreadOTSCommonUtils.getIndexTableName(spare);

    IndexerTestSupport.call("IdcService=REBUILD_MTI_COLLECTION");
    IndexerTestSupport.waitFor("MTIREVS", 30, "SELECT MIN(dDocName) FROM MultiThreadIndexerJob WHERE dCollectionID = ? "
      + "AND dDocName = 'MTIREVS'", spare);
    // A job that is never polled holds the rebuild after its first history pass while revision 2
    // is deleted.
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    ws.executeSQL("INSERT INTO MultiThreadIndexerJob (dJobID, dStartDate, dState, dCollectionID, dInDate) "
      + "VALUES (0, TIMESTAMP '2000-01-01 00:00:00', 'Failed', ?, TIMESTAMP '2100-01-01 00:00:00')", spare);
    // Waits until the first history pass has indexed revision 2 for MTIREVS in the spare table,
    // then deletes that revision while the blocking job still holds the rebuild.
    IndexerTestSupport.waitFor(rev2, 30, "SELECT dID FROM " + table + " WHERE dDocName = 'MTIREVS'");
    IndexerTestSupport.call("IdcService=DELETE_REV&dID=" + rev2);
    // Removing the blocking job releases the rebuild, whose next pass must notice that revision 2
    // is gone.
    ws.executeSQL("DELETE FROM MultiThreadIndexerJob WHERE dJobID = 0");
    // Up to 300 polls at 200 ms, about 60 s, for the spare collection to become the active one.
    for (int i = 0; i < 300 && !spare.equals(ActiveIndexState.getActiveProperty("ActiveIndex")); i++)
    {
      Thread.sleep(200);
    }
    assertEquals(spare, ActiveIndexState.getActiveProperty("ActiveIndex"));
    IndexerTestSupport.waitFor("kept words", 1, "SELECT otsContent FROM " + table + " WHERE dDocName = 'MTIKEPT'");
    // latest is queried again at this point, so the expected list reflects the deletion of
    // revision 2 made during the rebuild.
    IndexerTestSupport.waitFor(IndexerTestSupport.query(latest).getStringValue(0), 30, items + table);
    // A finished rebuild leaves no row in MultiThreadIndexerActiveRebuild.
    IndexerTestSupport.waitFor("0", 10, "SELECT COUNT(*) FROM MultiThreadIndexerActiveRebuild");
  }

  @Test
  void rebuildsTheSpareCollectionPastAFullHistoryPage() throws Exception
  {
    // The first history page (10000 rows) ends on the first of two rows with the same date.
    HostFixture.url();
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    // SYSTEM_RANGE(1, 9999) writes 9999 rows with dIDs 1 to 9999 on one date, so MTIPAGEA becomes
    // row 10000 and MTIPAGEB row 10001, both on the later date.
    ws.executeSQL("INSERT INTO DocumentHistory (dID, dDocName, dAction, dActionDate) SELECT X, 'MTIPAGE', "
      + "'Delete Revision', TIMESTAMP '2001-01-01 00:00:00' FROM SYSTEM_RANGE(1, 9999)");
    ws.executeSQL("INSERT INTO DocumentHistory (dID, dDocName, dAction, dActionDate) VALUES "
      + "(10000, 'MTIPAGEA', 'Delete Revision', TIMESTAMP '2001-01-02 00:00:00'), "
      + "(10001, 'MTIPAGEB', 'Delete Revision', TIMESTAMP '2001-01-02 00:00:00')");
    String spare = MultiThreadIndexerRebuildCollectionUtils.getTemporaryCollectionId();
    IndexerTestSupport.call("IdcService=REBUILD_MTI_COLLECTION");
    // Both items must get jobs; a page that stopped at the shared date would queue MTIPAGEA and
    // drop MTIPAGEB.
    IndexerTestSupport.waitFor("MTIPAGEA,MTIPAGEB", 60, "SELECT LISTAGG(dDocName, ',') WITHIN GROUP (ORDER BY dDocName) "
      + "FROM MultiThreadIndexerJob WHERE dCollectionID = ? AND dDocName IN ('MTIPAGEA', 'MTIPAGEB')", spare);
    // These history rows stand for no real items, so their jobs are deleted by hand to let the
    // rebuild end.
    ws.executeSQL("DELETE FROM MultiThreadIndexerJob WHERE dDocName LIKE 'MTIPAGE%'");
    IndexerTestSupport.waitFor("0", 30, "SELECT COUNT(*) FROM MultiThreadIndexerActiveRebuild");
    MultiThreadIndexerMonitor monitor = (MultiThreadIndexerMonitor)SharedObjects.getObject("globalObjects",
      "MultiThreadIndexerMonitorObject");
    // Gives the NewExtracting queue up to 300 polls at 100 ms to drain before the test returns.
    for (int i = 0; i < 300 && monitor.getQueueSize("NewExtracting") > 0; i++)
    {
      Thread.sleep(100);
    }
  }

  @Test
  void cancelledRebuildRemovesItsJobs() throws Exception
  {
    IndexerTestSupport.checkin("MTICANCEL", "c.txt", "cancelled words");
    // Looks up the collection the rebuild cycle writes to, from the rebuild cycle's indexer
    // config.
    String rebuilt = CollectionHandlerUtils.getActiveIndex(true,
      SearchIndexerUtils.getIndexerConfig(null, "rebuild").getTable("CollectionID"));
    String jobs = "SELECT COUNT(*) FROM MultiThreadIndexerJob WHERE dCollectionID = ? AND dDocName = 'MTICANCEL'";
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=start");
    // The job for MTICANCEL must first appear in the rebuilt collection; cancelling must then
    // remove it.
    IndexerTestSupport.waitFor("1", 30, jobs, rebuilt);
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=cancel");
    IndexerTestSupport.waitFor("0", 30, jobs, rebuilt);
  }

  @Test
  void configuresSearch() throws Exception
  {
    IndexerTestSupport.call("IdcService=CONFIGURE_MTI_SEARCH&action=disable");
    // Disabling is expected to set IsDisableSearch to 1, and a search is then refused with status
    // -1 and a message containing disabled.
    assertEquals("1", SharedObjects.getEnvironmentValue("IsDisableSearch"));
    JsonNode refused = HostFixture.json(HostFixture.get("IdcService=GET_SEARCH_RESULTS&IsJson=1"));
    assertEquals("-1", refused.at("/LocalData/StatusCode").asText());
    assertTrue(refused.at("/LocalData/StatusMessage").asText().contains("disabled"));
    // The action is written Enable here and disable above, so the service must take either case
    // for the value to go back to 0.
    IndexerTestSupport.call("IdcService=CONFIGURE_MTI_SEARCH&action=Enable");
    assertEquals("0", SharedObjects.getEnvironmentValue("IsDisableSearch"));
    // Searching again confirms that search works once it is enabled.
    IndexerTestSupport.call("IdcService=GET_SEARCH_RESULTS");
  }
}
