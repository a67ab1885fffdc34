/*
 * Stands in for the outside Elasticsearch-API cluster that the ElasticSearch component talks to:
 * a single OpenSearch node (the real engine, from Maven Central) run in this JVM on 127.0.0.1,
 * plain http, with its data in a folder, and the modules the component's requests need (HTTP,
 * analysis, painless scripts, reindex and update-by-query).
 */
package zendatra.server;

import java.io.File;
import java.util.List;

import org.opensearch.analysis.common.CommonAnalysisPlugin;
import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.transport.Netty4Plugin;

public class OpenSearchStarter extends Node
{
  protected OpenSearchStarter(Environment environment)
  {
    super(environment, List.of(Netty4Plugin.class, CommonAnalysisPlugin.class, PainlessPlugin.class,
      ReindexPlugin.class), true);
  }

  /** Starts a node with its data under dataDir, serving http on 127.0.0.1:port (0: a free one);
   * returns once the indices it already holds are available (cluster health yellow). */
  public static OpenSearchStarter start(File dataDir, int port) throws Exception
  {
    Settings settings = Settings.builder()
      .put("path.home", dataDir.getAbsolutePath())
      .put("cluster.name", "zendatra")
      .put("node.name", "zendatra-search")
      .put("network.host", "127.0.0.1")
      .put("http.port", port)
      .put("transport.port", 0)
      .put("discovery.type", "single-node")
      .put("cluster.routing.allocation.disk.threshold_enabled", false)
      .build();
    OpenSearchStarter node = new OpenSearchStarter(
      InternalSettingsPreparer.prepareEnvironment(settings, java.util.Map.of(), null, () -> "zendatra-search"));
    node.start();
    node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
    return node;
  }

  public int getHttpPort()
  {
    return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
  }
}
