package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.indexer.CollectionHandlerUtils;
import zendatra.server.HostFixture;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

/**
 * Job 6: rebuildCollection builds the spare collection from history and switches to it; a
 * cancelled rebuild removes its jobs; configureSearch sets IsDisableSearch.
 */
class MultiThreadIndexerRebuildTest
{
  @BeforeAll
  static void configure()
  {
    HostFixture.configure("MTIRebuildCheckWaitTime=500\nIndexerRebuildPassWait=60\nMTIOTSActiveIndexSyncInterval=3600");
  }

  @Test
  void rebuildsTheSpareCollectionFromHistory() throws Exception
  {
    IndexerTestSupport.checkin("MTIKEPT", "a.txt", "kept words");
    String gone = IndexerTestSupport.checkin("MTIGONE", "b.txt", "gone words");
    IndexerTestSupport.call("IdcService=DELETE_DOC&dDocName=MTIGONE");
    IndexerTestSupport.checkin("MTIREVS", "r.txt", "first revision");
    IndexerTestSupport.call("IdcService=DELETE_REV&dID=" + IndexerTestSupport.checkin("MTIREVS", "r.txt", "second revision"));
    String items = "SELECT LISTAGG(dDocName || ':' || dID, ',') WITHIN GROUP (ORDER BY dDocName) FROM ";
    String latest = IndexerTestSupport.query(items + "Revisions r WHERE dID = "
      + "(SELECT MAX(dID) FROM Revisions WHERE dDocName = r.dDocName)").getStringValue(0);
    IndexerTestSupport.waitFor(latest, 30, items + "IdcText1");
    String spare = MultiThreadIndexerRebuildCollectionUtils.getTemporaryCollectionId();
    String table = MultiThreadOTSCommonUtils.getIndexTableName(spare);

    IndexerTestSupport.call("IdcService=REBUILD_MTI_COLLECTION");
    for (int i = 0; i < 300 && !spare.equals(ActiveIndexState.getActiveProperty("ActiveIndex")); i++)
    {
      Thread.sleep(200);
    }
    assertEquals(spare, ActiveIndexState.getActiveProperty("ActiveIndex"));
    IndexerTestSupport.waitFor("kept words", 1, "SELECT otsContent FROM " + table + " WHERE dDocName = 'MTIKEPT'");
    IndexerTestSupport.waitFor(latest, 1, items + table);
    IndexerTestSupport.waitFor("0", 10, "SELECT COUNT(*) FROM MultiThreadIndexerActiveRebuild");
  }

  @Test
  void cancelledRebuildRemovesItsJobs() throws Exception
  {
    IndexerTestSupport.checkin("MTICANCEL", "c.txt", "cancelled words");
    String rebuilt = CollectionHandlerUtils.getActiveIndex(true,
      SearchIndexerUtils.getIndexerConfig(null, "rebuild").getTable("CollectionID"));
    String jobs = "SELECT COUNT(*) FROM MultiThreadIndexerJob WHERE dCollectionID = ? AND dDocName = 'MTICANCEL'";
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=start");
    IndexerTestSupport.waitFor("1", 30, jobs, rebuilt);
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=cancel");
    IndexerTestSupport.waitFor("0", 30, jobs, rebuilt);
  }

  @Test
  void configuresSearch() throws Exception
  {
    IndexerTestSupport.call("IdcService=CONFIGURE_MTI_SEARCH&action=disable");
    assertEquals("1", SharedObjects.getEnvironmentValue("IsDisableSearch"));
    IndexerTestSupport.call("IdcService=CONFIGURE_MTI_SEARCH&action=Enable");
    assertEquals("0", SharedObjects.getEnvironmentValue("IsDisableSearch"));
  }
}
