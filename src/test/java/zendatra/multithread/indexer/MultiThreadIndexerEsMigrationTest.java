package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.server.OpenSearchStarter;
import zendatra.shared.SharedObjects;

/** The ElasticSearch migration from an Oracle Text index takes the items the indexer wrote to ots1. */
class MultiThreadIndexerEsMigrationTest
{
  private static OpenSearchStarter s_node;

  @BeforeAll
  static void startCluster() throws Exception
  {
    s_node = OpenSearchStarter.start(Files.createTempDirectory("opensearch").toFile(), 0);
    HostFixture.configure("ElasticsearchSecured=false\nMTIOTSActiveIndexSyncInterval=3600");
  }

  @AfterAll
  static void stopCluster() throws Exception
  {
    s_node.close();
  }

  @Test
  void migrationFromOtsCarriesTheText() throws Exception
  {
    String dID = IndexerTestSupport.checkin("MTIESMIG", "notes.txt", "wading herons near the estuary");
    IndexerTestSupport.waitFor("Indexed", 30, "SELECT dState FROM MultiThreadIndexerJob WHERE dID = ?", dID);
    // the administrator's switch to the Elasticsearch engine (a restart in the field)
    SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "ELASTICSEARCH");
    String cluster = "127.0.0.1:" + s_node.getHttpPort();
    IndexerTestSupport.call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_USERNAME=admin"
      + "&ES_CONNECTION_PASSWORD=secret&ES_CONNECTION_STRINGS=" + cluster);
    IndexerTestSupport.call("IdcService=ES_PERFORM_MIGRATION&Action=Start&dMigrationIndex=ORACLETEXTSEARCH");
    IndexerTestSupport.waitFor("Completed", 60, "SELECT dMigrationStatus FROM ESMigrationTracker");
    long deadline = System.currentTimeMillis() + 30000;
    String hits;
    do
    {
      assertTrue(System.currentTimeMillis() < deadline, "the migrated item lacks its text");
      Thread.sleep(200);
      hits = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + cluster
        + "/_search?q=estuary")).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
    while (!hits.contains("MTIESMIG"));
  }
}
