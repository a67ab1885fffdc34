package zendatra.multithread.indexer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;

/** The active index's sync thread deletes the jobs the host's index cycle has finished. */
class MultiThreadIndexerSyncTest
{
  @BeforeAll
  static void configure()
  {
    HostFixture.configure("MTIOTSActiveIndexSyncInterval=1");
  }

  @Test
  void deletesFinishedJobs() throws Exception
  {
    String dID = IndexerTestSupport.checkin("MTISYNC", "a.txt", "synced words");
    IndexerTestSupport.waitFor(dID, 30, "SELECT dID FROM IdcText1 WHERE dDocName = 'MTISYNC'");
    IndexerTestSupport.waitFor(null, 60, "SELECT dState FROM MultiThreadIndexerJob WHERE dID = ?", dID);
  }
}
