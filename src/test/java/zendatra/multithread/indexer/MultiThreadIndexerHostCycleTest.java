/*
 * Exercises the host's index cycle on a running host, in the order the @Order values set. The
 * second test builds on the first: its final index listing expects MTICYCLE, which the first test
 * checked in. The shared configuration runs the indexer's automatic work every interval of 1 and
 * keeps the active-index sync thread mostly idle, so job rows stay readable while the tests poll
 * them.
 */
package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;
import zendatra.shared.ActiveIndexState;

/**
 * The host's index cycle waits for each document's job, inserts a missing one and marks
 * the finished ones; a rebuild empties and syncs the rebuilt (inactive) index before it
 * becomes active.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiThreadIndexerHostCycleTest
{
  @BeforeAll
  static void configure()
  {
    // A long sync interval keeps the sync thread, which deletes finished jobs, from removing the
    // rows whose dIsFinished flag the waits read.
    HostFixture.configure("MTIOTSActiveIndexSyncInterval=3600\nIndexerAutoWorkInterval=1\nIndexerRebuildPassWait=1");
  }

  @Test
  @Order(1)
  void gatesTheUpdateCycleOnTheJobs() throws Exception
  {
    // The first round uses the normal path: the checkin creates the job and its WebChanges row,
    // and the waits see the job finished and the change consumed.
    String dID = IndexerTestSupport.checkin("MTICYCLE", "a.txt", "cycled words");
    IndexerTestSupport.waitFor("1", 60, "SELECT dIsFinished FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    IndexerTestSupport.waitFor("0", 10, "SELECT COUNT(*) FROM WebChanges");

    // Deleting the job and adding a fresh WebChanges row leaves a change with no job, so the cycle
    // started next must insert the missing job before it can mark it finished.
    WorkspaceUtils.getWorkspace("system").executeSQL("DELETE FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    WorkspaceUtils.getWorkspace("system").executeSQL(
      "INSERT INTO WebChanges (dID, dDocName, dChange, dReleaseState) VALUES (?, 'MTICYCLE', '+', 'N')", dID);
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=update&action=start");
    IndexerTestSupport.waitFor("1", 60, "SELECT dIsFinished FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    IndexerTestSupport.waitFor("0", 10, "SELECT COUNT(*) FROM WebChanges");
  }

  @Test
  @Order(2)
  void syncsTheRebuiltIndexBeforeItBecomesActive() throws Exception
  {
    String dID = IndexerTestSupport.checkin("MTIREBUILD", "b.txt", "rebuilt words");
    IndexerTestSupport.waitFor("1", 60, "SELECT dIsFinished FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    // an item deleted while IdcText1 was active is left in IdcText2
    WorkspaceUtils.getWorkspace("system").executeSQL("INSERT INTO IdcText2 (dDocName) VALUES ('MTISTALE')");
    IndexerTestSupport.call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=start");
    // Polls up to 300 times at 200 ms, about 60 s in all, for the rebuilt index ots2 to become
    // active; the assert after it fails if it never does.
    for (int i = 0; i < 300 && !"ots2".equals(ActiveIndexState.getActiveProperty("ActiveIndex")); i++)
    {
      Thread.sleep(200);
    }
    assertEquals("ots2", ActiveIndexState.getActiveProperty("ActiveIndex"));
    IndexerTestSupport.waitFor("rebuilt words", 1, "SELECT otsContent FROM IdcText2 WHERE dDocName = 'MTIREBUILD'");
    // Only the two checked-in items may remain, so the MTISTALE row inserted above must have been
    // emptied out before the switch.
    IndexerTestSupport.waitFor("MTICYCLE,MTIREBUILD", 1, "SELECT LISTAGG(dDocName, ',') WITHIN GROUP (ORDER BY dDocName) FROM IdcText2");
    // The rebuild's jobs for ots2 are expected to be gone once it is active.
    IndexerTestSupport.waitFor("0", 1, "SELECT COUNT(*) FROM MultiThreadIndexerJob WHERE dCollectionID = 'ots2'");
  }
}
