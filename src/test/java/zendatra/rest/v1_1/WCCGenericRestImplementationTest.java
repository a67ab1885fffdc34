/*
 * Drives the generic REST implementation, which runs any IdcService given in its parameters. The
 * test checks each response form: by default result sets come as arrays of objects keyed by
 * column, with IsJson=1 as the host's native LocalData and ResultSets, and GET_FILE as the file
 * itself. It also checks that a failed service answers 404 and that a request with no service
 * answers 400.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.body;
import static zendatra.rest.RestFixture.file;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class WCCGenericRestImplementationTest
{
  private static WCCGenericRestImplementation generic() throws Exception
  {
    return rest(new WCCGenericRestImplementation());
  }

  @Test
  public void invokeAnswersGenericBeanNativeJsonOrTheFile() throws Exception
  {
    // CHECKIN_UNIVERSAL takes the upload map, and the answer carries the new dDocName and an
    // idcToken.
    JsonNode checkin = json(generic().invoke(file("invoked.txt", "invoked bytes"), params("IdcService",
      "CHECKIN_UNIVERSAL", "dDocTitle", "Invoked", "dDocType", "Document", "dSecurityGroup", "Public")));
    String name = checkin.get("dDocName").asText();
    assertTrue(checkin.has("idcToken"));

    // The default form puts row 0 of DOC_INFO under /DOC_INFO/0, addressed by column name.
    JsonNode bean = json(generic().invoke(new HashMap<>(), params("IdcService", "DOC_INFO_BY_NAME", "dDocName", name)));
    assertEquals("Invoked", bean.at("/DOC_INFO/0/dDocTitle").asText());
    // With IsJson=1 the rows are plain arrays, so the title is read by column position, 2, and
    // dDocName comes from LocalData.
    JsonNode nativeJson = json(generic().invoke(new HashMap<>(), params("IdcService", "DOC_INFO_BY_NAME",
      "dDocName", name, "IsJson", "1")));
    assertEquals(name, nativeJson.at("/LocalData/dDocName").asText());
    assertEquals("Invoked", nativeJson.at("/ResultSets/DOC_INFO/rows/0/2").asText());

    assertEquals("invoked bytes", body(generic().invoke(new HashMap<>(), params("IdcService", "GET_FILE",
      "dDocName", name))));

    // A lookup of a missing item gives 404, and the body still echoes the dDocName that was asked
    // for.
    Response failed = generic().invoke(new HashMap<>(), params("IdcService", "DOC_INFO_BY_NAME", "dDocName", "NOSUCH"));
    assertEquals(404, failed.getStatus());
    assertEquals("NOSUCH", json(failed).get("dDocName").asText());
    // Parameters with no IdcService give 400.
    assertEquals(400, generic().invoke(new HashMap<>(), params()).getStatus());
  }
}
