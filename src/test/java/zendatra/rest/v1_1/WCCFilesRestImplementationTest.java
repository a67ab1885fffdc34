/*
 * Covers the files REST implementation: reading metadata, full info and revisions, upload, update,
 * copy, download with ranges, search paging, work in progress, delete, conversion resubmit and
 * checkout. Items come from RestFixture.upload, or from uploadDocument with fixed content IDs.
 * Results are checked by status code and by reading the JSON or the file bytes back through the
 * same implementation. The tests share one host, so several of them give fixed names or titles a
 * test of their own can find.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.body;
import static zendatra.rest.RestFixture.file;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;
import static zendatra.rest.RestFixture.upload;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.WorkspaceUtils;

public class WCCFilesRestImplementationTest
{
  /**
   * A fresh instance for each request, set up as sysadmin by RestFixture.rest.
   */
  private static WCCFilesRestImplementation files() throws Exception
  {
    return rest(new WCCFilesRestImplementation());
  }

  @Test
  public void metadataComesByNameByIDInFullAndAsRevisions() throws Exception
  {
    String name = upload("Plan", "plan text");
    JsonNode info = json(files().getDocInfo(name, null, null, params()));
    assertEquals("Plan", info.get("dDocTitle").asText());
    assertEquals("note.txt", info.get("dOriginalName").asText());

    // Asking for just dDocTitle by dID returns only that field, so dOriginalName is absent.
    JsonNode byID = json(files().getDocInfoBydID(info.get("dID").asText(), "dDocTitle", params()));
    assertEquals("Plan", byID.get("dDocTitle").asText());
    assertFalse(byID.has("dOriginalName"));

    // Full info takes dotted field paths: top-level dDocName, dDocTitle inside docInfo, and all of
    // revisionHistory.
    JsonNode full = json(files().getDocInfo(name, null, "dDocName,docInfo.dDocTitle,revisionHistory.*",
      params("getFullInfo", "true")));
    assertEquals(name, full.get("dDocName").asText());
    assertEquals("Plan", full.at("/docInfo/dDocTitle").asText());
    assertFalse(full.at("/docInfo").has("dOriginalName"));
    assertEquals(1, full.get("revisionHistory").size());

    JsonNode versions = json(files().getDocVersionsInfo(name, null, params()));
    assertEquals(1, versions.get("count").asInt());
    assertEquals("1", versions.get("dRevLabelLatest").asText());

    // An unknown field name gives 400; an unknown item gives 404 with the quoted name in detail.
    assertEquals(400, files().getDocInfo(name, null, "xNoSuchField", params()).getStatus());
    Response missing = files().getDocInfo("NOSUCHITEM", null, null, params());
    assertEquals(404, missing.getStatus());
    assertTrue(json(missing).get("detail").asText().contains("'NOSUCHITEM'"), json(missing).toString());
    // The same lookup as anonymous is answered 401 rather than 404.
    assertEquals(401, rest(new WCCFilesRestImplementation(), "anonymous")
      .getDocInfo("NOSUCHITEM", null, null, params()).getStatus());
  }

  @Test
  public void fullInfoOfAFiledItemHasItsFileInfo() throws Exception
  {
    // The folder is made through the generic invoke with FLD_CREATE_FOLDER, and its GUID is taken
    // from the response.
    String folder = json(rest(new WCCGenericRestImplementation()).invoke(new HashMap<>(),
      params("IdcService", "FLD_CREATE_FOLDER", "fFolderName", "Filed"))).get("fFolderGUID").asText();
    Response r = files().uploadDocument(file("f.txt", "f"),
      "{\"dDocName\":\"FILED1\",\"dDocTitle\":\"F\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}",
      params("parent", "fFolderGUID:" + folder));
    JsonNode full = json(files().getDocInfo("FILED1", null, "fileInfo.*", params("getFullInfo", "true")));
    // The Location of a filed upload ends in the file GUID, which must match fFileGUID in the
    // first fileInfo entry.
    assertEquals(r.getLocation().toString().replaceAll(".*/", ""), full.at("/fileInfo/0/fFileGUID").asText());
  }

  @Test
  public void updateChangesMetadataAndFile() throws Exception
  {
    String name = upload("Draft", "first words");
    // Metadata and a new primary file go in one update; it answers 204 with a Location ending in
    // /files/ and the name.
    Response r = files().updateDocInfo(params("dDocName", name), "{\"dDocTitle\":\"Final\"}",
      file("final.txt", "last words"));
    assertEquals(204, r.getStatus());
    assertTrue(r.getLocation().toString().endsWith("/files/" + name));
    JsonNode info = json(files().getDocInfo(name, null, null, params()));
    assertEquals("Final", info.get("dDocTitle").asText());
    assertEquals("last words", body(files().downloadDocument(params("dDocName", name))));

    // An empty upload map is enough for a metadata-only update by dID.
    assertEquals(204, files().updateDocInfoBydID(params("dID", info.get("dID").asText()),
      "{\"dDocTitle\":\"Again\"}", new HashMap<>()).getStatus());
    assertEquals("Again", json(files().getDocInfo(name, null, null, params())).get("dDocTitle").asText());

    // A metadata-only update may come without any upload map.
    assertEquals(204, files().updateDocInfo(params("dDocName", name), "{\"dDocTitle\":\"No files\"}", null).getStatus());
    assertEquals("No files", json(files().getDocInfo(name, null, null, params())).get("dDocTitle").asText());
  }

  @Test
  public void uploadNeedsTitleTypeAndGroupAndTakesRevisions() throws Exception
  {
    Response r = files().uploadDocument(file("a.txt", "a"),
      "{\"dDocName\":\"UPLOADED1\",\"dDocTitle\":\"A\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}",
      params());
    // The Location is the base URL set by RestFixture.rest plus files/ and the content ID.
    assertEquals(201, r.getStatus());
    assertEquals("http://127.0.0.1/documents/wcc/api/v1.1/files/UPLOADED1", r.getLocation().toString());
    // Without dDocType the upload is refused with 400 and detail names the missing field.
    Response missing = files().uploadDocument(file("b.txt", "b"), "{\"dDocTitle\":\"B\",\"dSecurityGroup\":\"Public\"}",
      params());
    assertEquals(400, missing.getStatus());
    assertTrue(json(missing).get("detail").asText().contains("dDocType"));

    // A revision with empty metadata is expected to keep the title A, get label 2 and leave
    // version 1 downloadable with its own bytes.
    assertEquals(201, files().uploadDocumentRevision("UPLOADED1", file("a2.txt", "a2"), "{}", params()).getStatus());
    JsonNode info = json(files().getDocInfo("UPLOADED1", null, null, params()));
    assertEquals("2", info.get("dRevLabel").asText());
    assertEquals("A", info.get("dDocTitle").asText());
    assertEquals("a", body(files().downloadDocument(params("dDocName", "UPLOADED1", "version", "1"))));
  }

  @Test
  public void copyMakesANewItemWithTheFile() throws Exception
  {
    String name = upload("Original", "copied words");
    String dID = json(files().getDocInfo(name, null, null, params())).get("dID").asText();
    // The copy takes its new name and title from the JSON and keeps the source's file.
    Response r = files().copyDocumentRevision(name, dID, "{\"dDocName\":\"COPY1\",\"dDocTitle\":\"Copy\"}", params());
    assertEquals(201, r.getStatus());
    assertTrue(r.getLocation().toString().endsWith("/files/COPY1"));
    assertEquals("Copy", json(files().getDocInfo("COPY1", null, null, params())).get("dDocTitle").asText());
    assertEquals("copied words", body(files().downloadDocument(params("dDocName", "COPY1"))));
  }

  @Test
  public void downloadServesBytesAndRanges() throws Exception
  {
    // The content is 10 bytes, offsets 0 to 9, which the range checks below rely on.
    String name = upload("Digits", "0123456789");
    String dID = json(files().getDocInfo(name, null, null, params())).get("dID").asText();
    Response whole = files().downloadDocumentById(params("dID", dID));
    assertEquals(200, whole.getStatus());
    assertEquals("0123456789", body(whole));
    assertTrue(whole.getHeaderString("Content-Disposition").contains("note.txt"));

    // bytes=2-4 includes both ends, so 3 bytes, 234, come back with 206 and Content-Range bytes
    // 2-4/10.
    Response part = files().downloadDocument(params("dDocName", name, "__HTTP_RANGE__", "bytes=2-4"));
    assertEquals(206, part.getStatus());
    assertEquals("234", body(part));
    assertEquals("bytes 2-4/10", part.getHeaderString("Content-Range"));
    // A range starting at 20 lies past the 10-byte file and gives 416.
    assertEquals(416, files().downloadDocument(params("dDocName", name, "__HTTP_RANGE__", "bytes=20-")).getStatus());
  }

  @Test
  public void searchPagesAndSorts() throws Exception
  {
    for (String title : new String[] { "Zebra quarterly", "Apple quarterly", "Mango quarterly" })
    {
      upload(title, title);
    }
    // Sorted by title with limit 2, the first page holds Apple and Mango out of 3 and has more;
    // offset 2 leaves only Zebra, with hasMore false.
    Map<String, String> query = params("q", "dDocTitle <substring> `quarterly`", "orderBy", "dDocTitle:Asc",
      "limit", "2");
    JsonNode page = json(files().getSearchItems(query));
    assertEquals(2, page.get("count").asInt());
    assertEquals(3, page.get("totalResults").asInt());
    assertTrue(page.get("hasMore").asBoolean());
    assertEquals("Apple quarterly", page.at("/items/0/dDocTitle").asText());
    query.put("offset", "2");
    page = json(files().getSearchItems(query));
    assertEquals("Zebra quarterly", page.at("/items/0/dDocTitle").asText());
    assertFalse(page.get("hasMore").asBoolean());
    // A search with no matches answers 204 instead of an empty page.
    assertEquals(204, files().getSearchItems(params("q", "dDocTitle <substring> `nothing like it`")).getStatus());

    // A revision waiting in a workflow is not released yet.
    String waiting = upload("Waiting", "w");
    // Right after the upload nothing is in progress, so 204; setting dStatus to REVIEW by SQL then
    // makes the item the single work-in-progress entry.
    assertEquals(204, files().getWorkInProgress(params()).getStatus());
    WorkspaceUtils.getWorkspace("system").executeSQL("UPDATE Revisions SET dStatus = 'REVIEW' WHERE dDocName = ?", waiting);
    JsonNode wip = json(files().getWorkInProgress(params("fields", "dDocName,dStatus")));
    assertEquals(1, wip.get("count").asInt());
    assertEquals(waiting, wip.at("/items/0/dDocName").asText());
  }

  @Test
  public void deleteRemovesOneRevisionOrTheItem() throws Exception
  {
    String name = upload("Doomed", "one");
    files().uploadDocumentRevision(name, file("two.txt", "two"), "{}", params());
    // version 2 removes only that revision, leaving label 1; the call without version removes the
    // item, which then gives 404.
    assertEquals(204, files().deleteDocument(params("dDocName", name, "version", "2")).getStatus());
    assertEquals("1", json(files().getDocInfo(name, null, null, params())).get("dRevLabel").asText());
    assertEquals(204, files().deleteDocument(params("dDocName", name)).getStatus());
    assertEquals(404, files().getDocInfo(name, null, null, params()).getStatus());

    String other = upload("Doomed too", "three");
    String dID = json(files().getDocInfo(other, null, null, params())).get("dID").asText();
    assertEquals(204, files().deleteDocumentById(params("dID", dID)).getStatus());
    assertEquals(404, files().getDocInfo(other, null, null, params()).getStatus());
  }

  @Test
  public void resubmitAndCheckOut() throws Exception
  {
    String name = upload("Converted", "text");
    // Without a version and with false the resubmit gives 409; with version 1 and true it gives
    // 202; an unknown dID gives 404.
    assertEquals(409, files().resubmitConversionBydDocName(name, null, false, params()).getStatus());
    assertEquals(202, files().resubmitConversionBydDocName(name, "1", true, params()).getStatus());
    assertEquals(404, files().resubmitConversionBydID("999999", true, params()).getStatus());

    // A second checkout of an item already checked out gives 400, and so does a second undo.
    assertEquals(204, files().checkoutDocument(params("dDocName", name)).getStatus());
    assertEquals(400, files().checkoutDocument(params("dDocName", name)).getStatus());
    assertEquals(204, files().undoCheckoutDocument(params("dDocName", name)).getStatus());
    assertEquals(400, files().undoCheckoutDocument(params("dDocName", name)).getStatus());
  }
}
