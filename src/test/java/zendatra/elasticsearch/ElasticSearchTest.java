package zendatra.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.server.HostFixture;
import zendatra.server.OpenSearchStarter;

/**
 * The ElasticSearch component's jobs from the start, against one OpenSearch node that this class
 * starts: each test builds on the ones before it (configuration first).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ElasticSearchTest
{
  private static OpenSearchStarter s_node;
  private static String s_cluster;

  @BeforeAll
  public static void startCluster() throws Exception
  {
    s_node = OpenSearchStarter.start(Files.createTempDirectory("opensearch").toFile(), 0);
    s_cluster = "127.0.0.1:" + s_node.getHttpPort();
    HostFixture.configure("SearchIndexerEngineName=ELASTICSEARCH\nElasticsearchSecured=false");
  }

  @AfterAll
  public static void stopCluster() throws Exception
  {
    s_node.close();
  }

  @Test
  @Order(1)
  public void connectionConfigurationIsSavedAndIndicesCreated() throws Exception
  {
    JsonNode reply = call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_STRINGS=");
    assertEquals("!csESHostDetailsError", reply.at("/LocalData/StatusMessageKey").asText());

    reply = call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_STRINGS=" + s_cluster
      + "&ES_CONNECTION_USERNAME=admin&ES_CONNECTION_PASSWORD=secret");
    assertEquals("1", reply.at("/LocalData/esConfigUpdateSuccess").asText());

    reply = call("IdcService=ES_GET_CONFIG_STATUS");
    assertEquals("zendatra", rowValue(reply, "ElasticServerPropertiesMeta", "dPropertyName", "ES cluster name",
      "dPropertyValue"));
    assertEquals(200, cluster("HEAD", "/es1_public", null).statusCode());
  }

  private static JsonNode call(String query) throws Exception
  {
    return HostFixture.json(HostFixture.get(query + "&IsJson=1"));
  }

  private static HttpResponse<String> cluster(String method, String path, String body) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + s_cluster + path))
      .header("Content-Type", "application/json")
      .method(method, (body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  /** The values of a field in a result set of the native JSON form. */
  private static List<String> column(JsonNode reply, String resultSet, String field)
  {
    JsonNode rs = reply.at("/ResultSets/" + resultSet);
    List<String> values = new ArrayList<>();
    JsonNode fields = rs.get("fields");
    for (int i = 0; fields != null && i < fields.size(); i++)
    {
      if (fields.get(i).get("name").asText().equals(field))
      {
        for (JsonNode row : rs.get("rows"))
        {
          values.add(row.get(i).asText());
        }
      }
    }
    return values;
  }

  /** The value of one field in the row whose key field holds the key. */
  private static String rowValue(JsonNode reply, String resultSet, String keyField, String key, String field)
  {
    int row = column(reply, resultSet, keyField).indexOf(key);
    return (row < 0) ? null : column(reply, resultSet, field).get(row);
  }
}
