package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataResultSet;
import zendatra.server.HostFixture;

/** A check-in is extracted and written into the active IdcText table. */
class MultiThreadIndexerCheckinTest
{
  @BeforeAll
  static void configure()
  {
    HostFixture.configure("MTIOTSActiveIndexSyncInterval=3600");
  }

  @Test
  void indexesTextAndPdf() throws Exception
  {
    String text = IndexerTestSupport.checkin("MTITEXT", "notes.txt", "plain words about herons");
    String pdf = IndexerTestSupport.checkin("MTIPDF", "pelican.pdf",
      Files.readString(Path.of("src/test/resources/indexer/pelican.pdf")));
    for (String dID : new String[] { text, pdf })
    {
      IndexerTestSupport.waitFor("Indexed", 30, "SELECT dState FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    }
    DataResultSet rows = IndexerTestSupport.query(
      "SELECT dDocName, dID, dDocTitle, dSecurityGroup, otsContent FROM IdcText1 ORDER BY dDocName");
    assertEquals("MTIPDF", rows.getStringValue(0));
    assertEquals(pdf, rows.getStringValue(1));
    assertEquals("Report", rows.getStringValue(2));
    assertTrue(rows.getStringValue(4).contains("quarterly pelican report"), rows.getStringValue(4));
    rows.next();
    assertEquals(text, rows.getStringValue(1));
    assertEquals("plain words about herons", rows.getStringValue(4));
  }
}
