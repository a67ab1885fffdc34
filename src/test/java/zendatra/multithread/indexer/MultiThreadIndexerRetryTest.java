/*
 * Checks how failed text extraction is handled: a file that cannot be extracted is retried until
 * it is indexed from metadata only, and a job row that reaches its fifth retry is marked Dead.
 */
package zendatra.multithread.indexer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;

/** A file that cannot be extracted is retried, then indexed metadata-only; the fifth retry is Dead. */
class MultiThreadIndexerRetryTest
{
  @BeforeAll
  static void configure()
  {
    // Sets the extraction guard timeout to 1 and keeps the sync thread mostly idle, so the job
    // rows stay readable for the waits.
    HostFixture.configure("IndexerTextExtractionGuardTimeout=1\nMTIOTSActiveIndexSyncInterval=3600");
  }

  @Test
  void fallsBackToMetadataAtTheThirdRetry() throws Exception
  {
    String dID = IndexerTestSupport.checkin("MTIBROKEN", "broken.pdf", "not a PDF at all");
    // The expected text joins dState, dRetryCount and dOperation with spaces; the job must end up
    // Indexed after 3 retries, with its operation shown as create:update.
    IndexerTestSupport.waitFor("Indexed 3 create:update", 120,
      "SELECT dState || ' ' || dRetryCount || ' ' || dOperation FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    // A metadata-only row has a title but a null otsContent.
    IndexerTestSupport.waitFor("Report", 1, "SELECT dDocTitle FROM IdcText1 WHERE dDocName = 'MTIBROKEN' AND otsContent IS NULL");
  }

  @Test
  void marksTheFifthRetryDead() throws Exception
  {
    HostFixture.url();
    // A Failed row with dRetryCount 4 for an id that has no item; the poller's next retry would be
    // the fifth, so the row must turn Dead.
    zendatra.data.WorkspaceUtils.getWorkspace("system").executeSQL("INSERT INTO MultiThreadIndexerJob "
      + "(dJobID, dID, dDocName, dStartDate, dState, dOperation, dCollectionID, dRetryCount) "
      + "VALUES (99999, 99999, 'MTINONE', NOW(), 'Failed', 'create', 'ots1', 4)");
    IndexerTestSupport.waitFor("Dead", 30, "SELECT dState FROM MultiThreadIndexerJob WHERE dJobID = 99999");
  }
}
