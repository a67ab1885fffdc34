/*
 * Exercises the system REST resource: ping, document profiles, data-source queries, document
 * types, and the configuration and metadata reports. Each call builds a fresh resource through
 * system() and checks status codes and JSON bodies. Profiles and types follow a create, list,
 * edit, delete sequence in which each step depends on the one before it.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;
import static zendatra.rest.RestFixture.upload;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class WCCSystemRestImplementationTest
{
  private static WCCSystemRestImplementation system() throws Exception
  {
    return rest(new WCCSystemRestImplementation());
  }

  @Test
  public void pingAnswersNoContent() throws Exception
  {
    assertEquals(204, system().ping(params()).getStatus());
  }

  @Test
  public void docProfilesAreAddedListedEditedAndDeleted() throws Exception
  {
    // A profile given only its name is refused with 400. The second call, which adds a
    // description, a display label and a trigger value, is answered 201.
    assertEquals(400, system().addDocProfile(params("dpName", "Contracts")).getStatus());
    Response added = system().addDocProfile(params("dpName", "Contracts", "dpDescription", "Signed contracts",
      "dpDisplayLabel", "Contract", "dpTriggerValue", "Contract"));
    assertEquals(201, added.getStatus());
    // The new profile is reachable under /system/docProfiles/ by its name.
    assertTrue(added.getLocation().toString().endsWith("/system/docProfiles/Contracts"));

    JsonNode list = json(system().getDocProfiles(params()));
    assertEquals(1, list.get("count").asInt());
    // The list reports dDocType as the trigger field, alongside its one item.
    assertEquals("dDocType", list.get("dpTriggerField").asText());
    assertEquals("Contracts", list.at("/items/0/dpName").asText());

    // The edit sends only the display label. The read after it shows the new label and keeps the
    // description from creation.
    assertEquals(204, system().editDocProfile(params("dpName", "Contracts", "dpDisplayLabel", "Agreement")).getStatus());
    JsonNode one = json(system().getDocProfile(params("dpName", "Contracts")));
    assertEquals("Agreement", one.get("dpDisplayLabel").asText());
    assertEquals("Signed contracts", one.get("dpDescription").asText());

    assertEquals(204, system().deleteDocProfile(params("dpName", "Contracts")).getStatus());
    // Once the profile is deleted, reading it gives 404.
    assertEquals(404, system().getDocProfile(params("dpName", "Contracts")).getStatus());
  }

  @Test
  public void dataSourceQueryNeedsAKnownDataSource() throws Exception
  {
    upload("Listed", "l");
    // The Documents source, capped at 10 rows, must return one row titled Listed. An unknown
    // source name is answered 400.
    JsonNode rows = json(system().getDataSourseResults(params("dataSource", "Documents", "maxRows", "10")));
    assertEquals(1, rows.get("count").asInt());
    assertEquals("Listed", rows.at("/items/0/dDocTitle").asText());
    assertEquals(400, system().getDataSourseResults(params("dataSource", "NoSuchSource")).getStatus());
  }

  @Test
  public void docTypesAreAddedListedEditedAndDeletedWhenUnused() throws Exception
  {
    assertEquals(201, system().addDocType(params("dDocType", "Memo", "dDescription", "Memos", "dGif", "memo.gif"))
      .getStatus());
    assertEquals(204, system().editDocType(params("dDocType", "Memo", "dDescription", "Short memos", "dGif", "memo.gif"))
      .getStatus());
    JsonNode types = json(system().getDocTypes()).get("items");
    assertTrue(types.findValuesAsText("dDescription").contains("Short memos"));
    assertTrue(types.findValuesAsText("dDocType").contains("Document"));

    String memo = upload("A memo", "m");
    // Setting the uploaded document's type to Memo puts the type in use. Deleting the type is
    // refused with 400 until that document is deleted.
    rest(new WCCFilesRestImplementation()).updateDocInfo(params("dDocName", memo), "{\"dDocType\":\"Memo\"}",
      new HashMap<>());
    assertEquals(400, system().deleteDocType(params("dDocType", "Memo")).getStatus());
    rest(new WCCFilesRestImplementation()).deleteDocument(params("dDocName", memo));
    assertEquals(204, system().deleteDocType(params("dDocType", "Memo")).getStatus());
    assertFalse(json(system().getDocTypes()).get("items").findValuesAsText("dDocType").contains("Memo"));
    // A second delete of the removed type gives 404.
    assertEquals(404, system().deleteDocType(params("dDocType", "Memo")).getStatus());
  }

  @Test
  public void docConfigHoldsTheSetsAskedForAndMetadataInfo() throws Exception
  {
    upload("Configured", "c");
    // includeResultSets asks for docFormats and features by a comma-separated list. docTypesCount
    // must be absent from this reply.
    JsonNode config = json(system().getDocConfigInfo(params("includeResultSets", "docFormats,features")));
    assertEquals(1, config.get("isAutoNumber").asInt());
    assertEquals("text/plain", config.at("/docFormats/0/dFormat").asText());
    assertTrue(config.get("features").findValuesAsText("idcComponentName").contains("PrettyJson"));
    assertFalse(config.has("docTypesCount"));
    // A non-numeric rowLimit is answered 400.
    assertEquals(400, system().getDocConfigInfo(params("rowLimit", "ten")).getStatus());

    // The metadata report shows auto-numbering on, accounts off and no metadata definitions.
    JsonNode meta = json(system().getDocMetaInfo(params()));
    assertEquals(1, meta.get("isAutoNumber").asInt());
    assertEquals(0, meta.get("useAccounts").asInt());
    assertEquals(0, meta.get("docMetaDefinitionCount").asInt());
  }
}
