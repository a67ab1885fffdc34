/*
 * Follows one item, MTIDOC, through checkin, metadata update, a second revision, deletion of that
 * latest revision and deletion of the item, checking its single IdcText1 row after each step.
 */
package zendatra.multithread.indexer;

import org.junit.jupiter.api.Test;

/** Update and delete jobs change or remove the index row; a latest-revision delete indexes the one before. */
class MultiThreadIndexerUpdateDeleteTest
{
  /**
   * %s takes the column expression to read from MTIDOC's row.
   */
  private static final String ROW = "SELECT %s FROM IdcText1 WHERE dDocName = 'MTIDOC'";

  @Test
  void updatesAndDeletes() throws Exception
  {
    String rev1 = IndexerTestSupport.checkin("MTIDOC", "one.txt", "first words");
    IndexerTestSupport.waitFor(rev1, 30, String.format(ROW, "dID"));
    IndexerTestSupport.call("IdcService=UPDATE_DOCINFO&dID=" + rev1 + "&dDocTitle=Renamed");
    IndexerTestSupport.waitFor("Renamed", 30, String.format(ROW, "dDocTitle"));
    String rev2 = IndexerTestSupport.checkin("MTIDOC", "two.txt", "second words");
    // dID and content are joined in one value, so the wait checks that the row moved to revision 2
    // and took its text.
    IndexerTestSupport.waitFor(rev2 + " second words", 30, String.format(ROW, "dID || ' ' || otsContent"));

    IndexerTestSupport.call("IdcService=DELETE_REV&dID=" + rev2);
    // Deleting the latest revision must put revision 1 and its text back in the row.
    IndexerTestSupport.waitFor(rev1 + " first words", 30, String.format(ROW, "dID || ' ' || otsContent"));
    IndexerTestSupport.call("IdcService=DELETE_DOC&dDocName=MTIDOC");
    // A null expected value waits for the row to disappear.
    IndexerTestSupport.waitFor(null, 30, String.format(ROW, "dID"));
  }
}
