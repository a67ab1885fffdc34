package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

/** With MultiThreadIndexerDisableIndexing the jobs are recorded but no worker starts. */
class MultiThreadIndexerDisabledTest
{
  @BeforeAll
  static void configure()
  {
    HostFixture.configure("MultiThreadIndexerDisableIndexing=1");
  }

  @Test
  void startsNoWorkers() throws Exception
  {
    String dID = IndexerTestSupport.checkin(null, "a.txt", "plain words");
    Thread.sleep(2000);
    IndexerTestSupport.waitFor("NewExtracting", 1, "SELECT dState FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    MultiThreadIndexerMonitor monitor = (MultiThreadIndexerMonitor)SharedObjects.getObject("globalObjects",
      "MultiThreadIndexerMonitorObject");
    assertEquals(0, monitor.getThreadCount("NewExtracting"));
    assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MTIJobPoller")));
  }
}
