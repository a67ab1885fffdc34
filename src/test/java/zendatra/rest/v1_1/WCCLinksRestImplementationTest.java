/*
 * Tests the public-link and app-link REST resources, each on a file first filed into a new folder.
 * filedFile creates the folder through a FLD_CREATE_FOLDER service call and uploads a file under
 * it. It returns the file's GUID, taken from the last path segment of the upload's Location
 * header, and the link calls address the file by that GUID. Public links go through create, read,
 * update, list and delete in that order. App links go through create and a token refresh that must
 * return a different access token.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.file;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Public links and app links, through the SharedLinks component's services. */
public class WCCLinksRestImplementationTest
{
  /**
   * Each call gets a freshly prepared resource. The base URL set here ends in /publiclinks/, the
   * segment the test strips from a created link's Location to get its id.
   */
  private static WCCPublicLinksRestImplementation links() throws Exception
  {
    WCCPublicLinksRestImplementation links = rest(new WCCPublicLinksRestImplementation());
    links.setURL("http://127.0.0.1/documents/wcc/api/v1.1/publiclinks/");
    return links;
  }

  /** A file checked in to a new folder; its fFileGUID. */
  private static String filedFile(String folderName) throws Exception
  {
    // The folder GUID is read from the fFolderGUID field of the JSON reply to the generic call.
    String folder = json(rest(new WCCGenericRestImplementation()).invoke(new HashMap<>(),
      params("IdcService", "FLD_CREATE_FOLDER", "fFolderName", folderName))).get("fFolderGUID").asText();
    Response r = rest(new WCCFilesRestImplementation()).uploadDocument(file("shared.txt", "shared"),
      "{\"dDocTitle\":\"Shared\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}",
      params("parent", "fFolderGUID:" + folder));
    assertTrue(r.getLocation().toString().contains("/folders/files/"));
    return r.getLocation().toString().replaceAll(".*/", "");
  }

  @Test
  public void publicLinksAreCreatedReadUpdatedListedAndDeleted() throws Exception
  {
    String file = filedFile("Public");
    Response created = links().createSharedLinkForFile(file, "{\"dLinkName\":\"Team\",\"dLinkPrivilege\":\"R\"}",
      params());
    assertEquals(201, created.getStatus());
    // Everything up to and including /publiclinks/ is dropped, leaving the link id that the later
    // calls use.
    String id = created.getLocation().toString().replaceAll(".*/publiclinks/", "");
    assertEquals("Team", json(links().sharedLinkInfo(id, params())).get("dLinkName").asText());

    // The update sends only dLinkName. The list after it must show exactly one link, carrying the
    // new name.
    assertEquals(204, links().updateSharedLink(id, "{\"dLinkName\":\"Team B\"}", params()).getStatus());
    JsonNode list = json(links().listSharedLinksForFile(file, params()));
    assertEquals(1, list.get("count").asInt());
    assertEquals("Team B", list.at("/items/0/dLinkName").asText());

    // After the delete the file has no links left. Creating a link with an empty body is answered
    // 400.
    assertEquals(204, links().deleteSharedLink(id).getStatus());
    assertEquals(0, json(links().listSharedLinksForFile(file, params())).get("count").asInt());
    assertEquals(400, links().createSharedLinkForFile(file, "", params()).getStatus());
  }

  @Test
  public void appLinksAreCreatedAndRefreshed() throws Exception
  {
    String file = filedFile("Apps");
    Response created = rest(new WCCAppLinksRestImplementation()).createAppLinkForFile(file,
      "{\"dAssignedUser\":\"viewer1\",\"dLinkPrivilege\":\"R\"}", params());
    assertEquals(201, created.getStatus());
    JsonNode link = json(created);
    // The embed URL must carry a dDocName parameter.
    assertTrue(link.get("dEmbedUrl").asText().contains("dDocName="));

    // The access and refresh tokens from the creation reply go back together in one JSON body. The
    // refresh answers 201 with a new access token.
    Response refreshed = rest(new WCCAppLinksRestImplementation()).refreshAppLinkAccessToken(
      link.get("dAppLinkID").asText(), "{\"dAppLinkAccessToken\":\"" + link.get("dAppLinkAccessToken").asText()
      + "\",\"dAppLinkRefreshToken\":\"" + link.get("dAppLinkRefreshToken").asText() + "\"}", params());
    assertEquals(201, refreshed.getStatus());
    assertNotEquals(link.get("dAppLinkAccessToken").asText(), json(refreshed).get("dAppLinkAccessToken").asText());
  }
}
