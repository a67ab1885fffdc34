/*
 * Drives the search component end to end through host service calls, against one OpenSearch node
 * that it starts on a free port, and checks each effect both in the service replies and directly
 * on the node. The tests run in their Order and build on one another: configuration creates the
 * indices, the full rebuild makes es2 active, and the items checked in by the search test are
 * reused later through static fields. call() talks to the host in JSON and cluster() talks to the
 * node; column() and rowValue() read result sets. The await helpers poll every 200 ms for at most
 * 60 s, because indexing is asynchronous.
 */
package zendatra.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zendatra.server.HostFixture;
import zendatra.server.OpenSearchStarter;
import zendatra.server.alert.AlertUtils;
import zendatra.elasticsearch.health.ElasticSearchHealthMonitor;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

/**
 * The ElasticSearch component's jobs from the start, against one OpenSearch node that this class
 * starts: each test builds on the ones before it (configuration first).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ElasticSearchTest
{
  private static OpenSearchStarter s_node;
  private static String s_cluster;
  /** Items the search test checks in, for the tests after it. */
  private static String s_annual;
  private static String s_memo;
  /**
   * The whole check-in reply is kept, because the group test needs the item's dID as well as its
   * name.
   */
  private static JsonNode s_plan;

  @BeforeAll
  public static void startCluster() throws Exception
  {
    // The host is set up for this unsecured node with two users; the reader user is later used to
    // check group filtering in search.
    s_node = OpenSearchStarter.start(Files.createTempDirectory("opensearch").toFile(), 0);
    s_cluster = "127.0.0.1:" + s_node.getHttpPort();
    HostFixture.configure("SearchIndexerEngineName=ELASTICSEARCH\nElasticsearchSecured=false\n"
      + "Users=sysadmin:idc,reader:reader");
  }

  @AfterAll
  public static void stopCluster() throws Exception
  {
    // The health test may have replaced s_node, so this closes whichever node is current.
    s_node.close();
  }

  @Test
  @Order(1)
  public void connectionConfigurationIsSavedAndIndicesCreated() throws Exception
  {
    JsonNode reply = call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_STRINGS=");
    assertEquals("!csESHostDetailsError", reply.at("/LocalData/StatusMessageKey").asText());

    // A reachable cluster is saved; saving also creates es2_secure and raises the full rebuild
    // warning that the rebuild test expects to be gone.
    reply = call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_STRINGS=" + s_cluster
      + "&ES_CONNECTION_USERNAME=admin&ES_CONNECTION_PASSWORD=secret");
    assertEquals("1", reply.at("/LocalData/esConfigUpdateSuccess").asText());

    reply = call("IdcService=ES_GET_CONFIG_STATUS");
    // rowValue finds the property row by its display name and returns its value.
    assertEquals("zendatra", rowValue(reply, "ElasticServerPropertiesMeta", "dPropertyName", "ES cluster name",
      "dPropertyValue"));
    assertEquals(200, cluster("HEAD", "/es2_secure", null).statusCode());
    assertTrue(AlertUtils.existsAlert("ElasticSearchFullRebuildWarning", 1));
  }

  @Test
  @Order(2)
  public void indexSettingsAreCheckedStoredAndPushed() throws Exception
  {
    // A count of 301 shards for the public index is refused, and the index name is carried in the
    // message key.
    JsonNode reply = call("IdcService=ES_UPDATE_INDEX_SETTINGS&publicShardCount=301");
    assertEquals("!csElasticSearchIndexShardError,public", reply.at("/LocalData/StatusMessageKey").asText());
    call("IdcService=ES_UPDATE_INDEX_SETTINGS&publicShardCount=2&publicReplicaCount=2");
    reply = call("IdcService=ES_CONFIG_INDEX_SETTINGS_FORM");
    assertEquals("2", rowValue(reply, "ESConfigIndexes", "dIndexName", "public", "dShardCount"));
    // The stored shard count is 2, but esIndexSettingsUptoDate is 0: the live index es1_public
    // still reports 5 shards, as the last check in this test shows.
    assertEquals("0", reply.at("/LocalData/esIndexSettingsUptoDate").asText());

    // index.max_result_window needs both _value and _selected. A value of 5 is refused with a
    // number error, while 20000 is accepted and appears at once in the settings of es1_secure on
    // the node.
    reply = call("IdcService=ES_UPDATE_GENERIC_INDEX_SETTINGS&index.max_result_window_value=5"
      + "&index.max_result_window_selected=1");
    assertTrue(reply.at("/LocalData/StatusMessageKey").asText().startsWith("!csElasticSearchGenericSettingsNumberError"));
    reply = call("IdcService=ES_UPDATE_GENERIC_INDEX_SETTINGS&index.max_result_window_value=20000"
      + "&index.max_result_window_selected=1");
    assertEquals("1", reply.at("/LocalData/IsGenericIndexSettingsUpdateSuccessful").asText());
    assertTrue(cluster("GET", "/es1_secure/_settings", null).body().contains("\"max_result_window\":\"20000\""));
    reply = call("IdcService=ES_GET_GENERIC_INDEX_SETTINGS");
    assertEquals("20000", rowValue(reply, "GenericIndexSettings", "settingConfig", "index.max_result_window",
      "settingValue"));

    reply = call("IdcService=ES_GET_INDEX_SETTINGS");
    assertEquals("5", rowValue(reply, "ESIndices", "dIndexName", "es1_public", "dShardCount"));
  }

  @Test
  @Order(3)
  public void fullRebuildRunsAndInvalidFlagsAreRefused() throws Exception
  {
    // Setting fastRebuild and esFullRebuild together is refused; a full rebuild on its own then
    // makes es2 active and clears the configuration warning.
    JsonNode reply = call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=start&fastRebuild=1&esFullRebuild=1");
    assertEquals("!csElasticSearchInvalidRebuildOptions", reply.at("/LocalData/StatusMessageKey").asText());
    rebuild("esFullRebuild=1");
    assertEquals("es2", ActiveIndexState.getActiveProperty("ActiveIndex"));
    assertTrue(!AlertUtils.existsAlert("ElasticSearchFullRebuildWarning", 1));
  }

  /** Runs a rebuild cycle with the options and waits for its end. */
  private static void rebuild(String options) throws Exception
  {
    // A reply with no StatusCode counts as success, because asText("0") gives "0" for a missing
    // node; the whole reply becomes the failure message.
    JsonNode reply = call("IdcService=CONTROL_SEARCH_INDEX&cycleID=rebuild&action=start&" + options);
    assertEquals("0", reply.at("/LocalData/StatusCode").asText("0"), reply.toString());
    long deadline = System.currentTimeMillis() + 60000;
    // Each poll starts an update cycle and reads the state of the rebuild row in INDEXER_STATUS;
    // rowValue stays null until that row exists, and polling goes on until the row says Finished
    // or the deadline passes.
    while (!"Finished".equals(rowValue(call("IdcService=CONTROL_SEARCH_INDEX&cycleID=update&action=start"),
      "INDEXER_STATUS", "sCycleID", "rebuild", "state")))
    {
      assertTrue(System.currentTimeMillis() < deadline, "the rebuild does not finish");
      Thread.sleep(200);
    }
  }

  @Test
  @Order(4)
  public void checkedInItemsAreIndexedUpdatedAndDeleted() throws Exception
  {
    // es2 is active after the rebuild test, so new public items go to es2_public, keyed by their
    // dDocName.
    JsonNode item = checkin("Draft notes", "Public", "Temporary thoughts about tulips.");
    String name = item.at("/LocalData/dDocName").asText();
    JsonNode doc = awaitDocument("es2_public", name, "tulips");
    assertEquals("Draft notes", doc.at("/_source/dDocTitle").asText());

    call("IdcService=UPDATE_DOCINFO&dID=" + item.at("/LocalData/dID").asText() + "&dDocTitle=Final+notes");
    awaitDocument("es2_public", name, "Final notes");

    call("IdcService=DELETE_DOC&dDocName=" + name);
    long deadline = System.currentTimeMillis() + 60000;
    // A GET on a deleted document answers 404, so polling stops once the delete has reached the
    // node.
    while (cluster("GET", "/es2_public/_doc/" + name, null).statusCode() != 404)
    {
      assertTrue(System.currentTimeMillis() < deadline, "the deleted item stays in the index");
      Thread.sleep(200);
    }
  }

  @Test
  @Order(5)
  public void searchTranslatesQueriesSortsPagesAndFiltersGroups() throws Exception
  {
    // The titles fix the sorted order: Annual budget report, then Project plan, then Secret memo.
    // Only annual and memo mention revenue, while budget appears in annual's title and in plan's
    // text.
    String annual = name(checkin("Annual budget report", "Public", "The quarterly revenue grew in the north."));
    JsonNode planItem = checkin("Project plan", "Public", "Milestones of the bridge construction and its budget.");
    String plan = name(planItem);
    s_annual = annual;
    s_plan = planItem;
    String memo = name(checkin("Secret memo", "Secure", "Quarterly revenue numbers are confidential."));
    s_memo = memo;
    // The memo belongs to the Secure group, so it is written to es2_secure.
    awaitDocument("es2_secure", memo, "confidential");
    awaitSearch("revenue", List.of(annual, memo));

    assertEquals(List.of(annual), search("\"revenue grew\""));
    assertEquals(List.of(plan), search("dDocTitle <substring> `plan`"));
    // budget matches annual and plan, and the NOT on titles starting with annual removes annual,
    // which leaves plan.
    assertEquals(List.of(plan), search("budget <AND> <NOT> dDocTitle <starts> `annual`"));
    assertEquals(List.of(memo), search("(bridge <OR> confidential) <AND> dSecurityGroup <matches> `Secure`"));
    assertEquals(List.of(plan), search("constr*"));

    // "revenue OR budget" matches all three items. Sorted by title with two per page, StartRow=3
    // holds only the memo, TotalRows is 3 and NumPages is 2 (three rows, two per page, rounded
    // up). All three are counted under the Document type.
    JsonNode page = call("IdcService=GET_SEARCH_RESULTS&SortField=dDocTitle&SortOrder=Asc&ResultCount=2&StartRow=3"
      + "&QueryText=" + encode("revenue <OR> budget"));
    assertEquals(List.of(memo), column(page, "SearchResults", "dDocName"));
    assertEquals("3", page.at("/LocalData/TotalRows").asText());
    assertEquals("2", page.at("/LocalData/NumPages").asText());
    assertEquals("3", rowValue(page, "SearchResultNavigationdDocType", "drillDownOptionValue", "Document", "count"));
    // The old DrillDownFields value is restored in finally, so later tests see it even when the
    // assertion fails.
    String drillDownFields = SharedObjects.getEnvironmentValue("DrillDownFields");
    SharedObjects.putEnvironmentValue("DrillDownFields", "");
    try
    {
      assertEquals(List.of(annual, memo), search("revenue"));
    }
    finally
    {
      SharedObjects.putEnvironmentValue("DrillDownFields", drillDownFields);
    }

    // For the reader, the memo in Secure is filtered out; an anonymous request through a shared
    // link to the new folder, which holds no items, finds nothing.
    JsonNode asReader = HostFixture.json(HostFixture.get("IdcService=GET_SEARCH_RESULTS&IsJson=1&QueryText=revenue",
      "Authorization", "Basic " + Base64.getEncoder().encodeToString("reader:reader".getBytes(StandardCharsets.UTF_8))));
    assertEquals(List.of(annual), column(asReader, "SearchResults", "dDocName"));
    String folder = call("IdcService=FLD_CREATE_FOLDER&fFolderName=Shared").at("/LocalData/fFolderGUID").asText();
    String link = HostFixture.value(call("IdcService=CREATE_SHARED_LINK&dLinkName=Shared&dLinkPrivilege=R&item=fFolderGUID:"
      + folder).at("/ResultSets/SharedLinks"), "dLinkID", 0);
    JsonNode asAnonymous = HostFixture.json(HostFixture.getAs(null, "IdcService=GET_SEARCH_RESULTS&IsJson=1&QueryText=revenue&dLinkID=" + link));
    assertEquals(List.of(), column(asAnonymous, "SearchResults", "dDocName"));

    JsonNode malformed = call("IdcService=GET_SEARCH_RESULTS&QueryText=" + encode("(revenue"));
    assertTrue(malformed.at("/LocalData/StatusMessageKey").asText().startsWith("!csSearchInvalidQueryText"));
  }

  @Test
  @Order(6)
  public void highlightAndExtractedTextOfOneItem() throws Exception
  {
    // The highlight wraps each hit in a span of class highlightField inside the extracted text.
    JsonNode reply = call("IdcService=GET_HIGHLIGHT_INFO&QueryText=revenue&dDocName=" + s_annual);
    assertEquals("The quarterly <span class=highlightField>revenue</span> grew in the north.",
      reply.at("/LocalData/m_result").asText());
    reply = call("IdcService=GET_TEXT_EXTRACTED_CONTENT&dDocName=" + s_annual);
    assertEquals("The quarterly revenue grew in the north.", reply.at("/LocalData/TextExtractedContent").asText());
    // Both services report a missing item with the same message.
    for (String service : new String[] { "GET_HIGHLIGHT_INFO", "GET_TEXT_EXTRACTED_CONTENT" })
    {
      reply = call("IdcService=" + service + "&QueryText=revenue&dDocName=NOSUCHITEM");
      assertEquals("The content item 'NOSUCHITEM' does not exist.", reply.at("/LocalData/StatusMessage").asText());
    }
  }

  @Test
  @Order(7)
  public void groupsGetAndLoseIndicesAndMovedItemsFollow() throws Exception
  {
    // Adding a group creates its index in the active set; moving plan into it must move the
    // document out of es2_public.
    call("IdcService=ADD_GROUP&dGroupName=Projects&dDescription=Projects&dPrivilege=15");
    assertEquals(200, cluster("HEAD", "/es2_projects", null).statusCode());
    String plan = name(s_plan);
    call("IdcService=UPDATE_DOCINFO&dID=" + s_plan.at("/LocalData/dID").asText() + "&dSecurityGroup=Projects");
    awaitDocument("es2_projects", plan, "\"dSecurityGroup\":\"Projects\"");
    cluster("POST", "/es2_projects/_refresh", null);
    assertEquals(404, cluster("GET", "/es2_public/_doc/" + plan, null).statusCode());

    // Moving plan back before deleting the group keeps it in an index that still exists; deleting
    // the group drops es2_projects and its settings row, so rowValue gives null.
    call("IdcService=UPDATE_DOCINFO&dID=" + s_plan.at("/LocalData/dID").asText() + "&dDocName=" + plan
      + "&dSecurityGroup=Public");
    awaitDocument("es2_public", plan, "\"dSecurityGroup\":\"Public\"");
    call("IdcService=DELETE_GROUP&dGroupName=Projects");
    assertEquals(404, cluster("HEAD", "/es2_projects", null).statusCode());
    assertEquals(null, rowValue(call("IdcService=ES_CONFIG_INDEX_SETTINGS_FORM"), "ESConfigIndexes", "dIndexName",
      "projects", "dShardCount"));
  }

  @Test
  @Order(8)
  public void reindexAndFastRebuildKeepTheItems() throws Exception
  {
    // A rebuild with both flags at 0 switches the active set from es2 to es1 and fills es1_public;
    // a fast rebuild then keeps es1 active.
    rebuild("fastRebuild=0&esFullRebuild=0");
    assertEquals("es1", ActiveIndexState.getActiveProperty("ActiveIndex"));
    awaitDocument("es1_public", s_annual, "revenue");
    rebuild("fastRebuild=1");
    assertEquals("es1", ActiveIndexState.getActiveProperty("ActiveIndex"));
    awaitSearch("revenue", List.of(s_annual, s_memo));
  }

  @Test
  @Order(9)
  public void migrationRunsFailsIsCanceledRetriedAndSwitchesTheIndex() throws Exception
  {
    // A start with no range is refused. Auto index creation is then turned off so that the Archive
    // item, whose group has no index, makes the migration fail; the range covers just that item's
    // dID.
    JsonNode reply = call("IdcService=ES_PERFORM_MIGRATION&Action=Start");
    assertEquals("!csElasticSearchMigrationCompleteError", reply.at("/LocalData/StatusMessageKey").asText());
    cluster("PUT", "/_cluster/settings", "{\"persistent\":{\"action.auto_create_index\":\"false\"}}");
    JsonNode item = checkin("Orphan", "Archive", "An item whose group has no index yet.");
    String range = "&useIncrementalMigration=1&migrationFilter=dID&dMigrationIndex=METADATA&dIDStart="
      + item.at("/LocalData/dID").asText() + "&dIDEnd=" + item.at("/LocalData/dID").asText();

    call("IdcService=ES_PERFORM_MIGRATION&Action=Start" + range);
    reply = awaitMigration("Failed");
    assertEquals("True", reply.at("/LocalData/RetryEnable").asText());
    // Pause is refused unless the run is Running, and run 1 cannot be retried after the cancel.
    // Run 2 succeeds on retry once adding the Archive group has created its index, and the active
    // set switches back to es2.
    reply = call("IdcService=ES_PERFORM_MIGRATION&Action=Pause");
    assertEquals("!csElasticSearchMigrationStatusInvalid,Running", reply.at("/LocalData/StatusMessageKey").asText());
    call("IdcService=ES_PERFORM_MIGRATION&Action=Cancel");
    awaitMigration("Canceled");
    reply = call("IdcService=ES_PERFORM_MIGRATION&Action=Retry&dMigrationRun=1");
    assertEquals("!csElasticSearchMigrationRetryInvalid", reply.at("/LocalData/StatusMessageKey").asText());

    call("IdcService=ES_PERFORM_MIGRATION&Action=Start" + range);
    awaitMigration("Failed");
    call("IdcService=ADD_GROUP&dGroupName=Archive&dDescription=Archive&dPrivilege=15");
    call("IdcService=ES_PERFORM_MIGRATION&Action=Retry&dMigrationRun=2");
    awaitMigration("Completed");
    assertEquals("es2", ActiveIndexState.getActiveProperty("ActiveIndex"));
    awaitDocument("es2_archive", name(item), "no index yet");
    // Setting the value to null removes the persistent setting, so later tests see the node's
    // default again.
    cluster("PUT", "/_cluster/settings", "{\"persistent\":{\"action.auto_create_index\":null}}");
  }

  @Test
  @Order(10)
  public void healthMonitorRaisesAndClearsAlertsAndRefreshRereadsSettings() throws Exception
  {
    // With the node closed, an immediate health check must raise the connection-down alert. A new
    // node on a new port is then saved as the connection, which updates ES_CONNECTION_STRINGS, and
    // the next check must clear the alert.
    s_node.close();
    ElasticSearchHealthMonitor.getInstance().checkClusterHealthNow();
    awaitAlert("ElasticSearchHealthConnectionDown", true);

    s_node = OpenSearchStarter.start(Files.createTempDirectory("opensearch").toFile(), 0);
    s_cluster = "127.0.0.1:" + s_node.getHttpPort();
    JsonNode reply = call("IdcService=ES_SAVE_CONFIG_STATUS&ES_CONNECTION_STRINGS=" + s_cluster
      + "&ES_CONNECTION_USERNAME=admin&ES_CONNECTION_PASSWORD=secret");
    assertEquals("1", reply.at("/LocalData/esConfigUpdateSuccess").asText());
    assertEquals(s_cluster, SharedObjects.getEnvironmentValue("ES_CONNECTION_STRINGS"));
    ElasticSearchHealthMonitor.getInstance().checkClusterHealthNow();
    awaitAlert("ElasticSearchHealthConnectionDown", false);
  }

  private static void awaitAlert(String id, boolean exists) throws Exception
  {
    long deadline = System.currentTimeMillis() + 60000;
    while (AlertUtils.existsAlert(id, 1) != exists)
    {
      assertTrue(System.currentTimeMillis() < deadline, id + (exists ? " not raised" : " not cleared"));
      Thread.sleep(200);
    }
  }

  /** The migration status page once the latest run has the status. */
  private static JsonNode awaitMigration(String status) throws Exception
  {
    long deadline = System.currentTimeMillis() + 60000;
    while (true)
    {
      JsonNode reply = call("IdcService=ES_GET_MIGRATION_STATUS");
      // Only the first row of MigrationTrackerMeta, read as the latest run, counts: indexOf gives
      // -1 when no row has the status, and a larger index when only an older run has it.
      if (column(reply, "MigrationTrackerMeta", "dMigrationStatus").indexOf(status) == 0)
      {
        return reply;
      }
      assertTrue(System.currentTimeMillis() < deadline, reply.toString());
      Thread.sleep(200);
    }
  }

  /** The items (dDocName) found for the query text, by title. */
  private static List<String> search(String queryText) throws Exception
  {
    // Sorting by title ascending makes the result lists comparable with List.of(...).
    JsonNode reply = call("IdcService=GET_SEARCH_RESULTS&SortField=dDocTitle&SortOrder=Asc&QueryText="
      + encode(queryText));
    assertEquals("0", reply.at("/LocalData/StatusCode").asText("0"), reply.toString());
    return column(reply, "SearchResults", "dDocName");
  }

  /** Searches until the index shows the items expected (it refreshes each second). */
  private static void awaitSearch(String queryText, List<String> expected) throws Exception
  {
    long deadline = System.currentTimeMillis() + 60000;
    while (!search(queryText).equals(expected))
    {
      // On timeout the query runs once more, so the message shows what is found at that moment.
      assertTrue(System.currentTimeMillis() < deadline, "found " + search(queryText));
      Thread.sleep(200);
    }
  }

  private static String encode(String text)
  {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static String name(JsonNode checkinReply)
  {
    return checkinReply.at("/LocalData/dDocName").asText();
  }

  private static JsonNode checkin(String title, String group, String text) throws Exception
  {
    // Each item is a text file named item.txt with its group in dSecurityGroup. Unlike search(), a
    // missing StatusCode gives "" here and fails.
    JsonNode reply = HostFixture.checkin(title, "item.txt", text.getBytes(StandardCharsets.UTF_8),
      "dSecurityGroup", group);
    assertEquals("0", reply.at("/LocalData/StatusCode").asText(), reply.toString());
    return reply;
  }

  /** The item's document in the index once its source holds the text. */
  private static JsonNode awaitDocument(String index, String name, String text) throws Exception
  {
    long deadline = System.currentTimeMillis() + 60000;
    while (true)
    {
      HttpResponse<String> doc = cluster("GET", "/" + index + "/_doc/" + name, null);
      // The text is matched in the raw body, so it can be a JSON fragment such as
      // "\"dSecurityGroup\":\"Projects\""; until then, 404 replies keep the loop going.
      if (doc.statusCode() == 200 && doc.body().contains(text))
      {
        return new ObjectMapper().readTree(doc.body());
      }
      assertTrue(System.currentTimeMillis() < deadline, "not indexed: " + name + " " + doc.body());
      Thread.sleep(200);
    }
  }

  private static JsonNode call(String query) throws Exception
  {
    return HostFixture.json(HostFixture.get(query + "&IsJson=1"));
  }

  private static HttpResponse<String> cluster(String method, String path, String body) throws Exception
  {
    // Every request declares a JSON content type and carries no body when body is null; each call
    // uses a new client.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + s_cluster + path))
      .header("Content-Type", "application/json")
      .method(method, (body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  /** The values of a field in a result set of the native JSON form. */
  private static List<String> column(JsonNode reply, String resultSet, String field)
  {
    // A result set holds a fields array of names and rows of positional values, and the position
    // of the field's name picks the value in each row. A missing result set or field gives an
    // empty list; a name listed twice adds its values twice.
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
    // Only the first row holding the key counts, and null is returned when no row holds it. For
    // example, the key "public" on dIndexName picks the public row, and its dShardCount is
    // returned.
    int row = column(reply, resultSet, keyField).indexOf(key);
    return (row < 0) ? null : column(reply, resultSet, field).get(row);
  }
}
