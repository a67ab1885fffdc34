/*
 * Covers public links and app links through the /idc JSON services, for an administrator, for bob,
 * and for requests made without an account. Every test builds its own folder, so links and names
 * from one test do not collide with another's. An anonymous request passes dLinkID with the access
 * code, or an app link id with its access token, and what it may do follows the link's privilege.
 * call() sends the request as the given user, and assertError checks that the status is nonzero
 * and that the message key contains the expected key.
 */
package zendatra.sharedlinks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.server.HostFixture.value;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.common.CryptoCommonUtils;
import zendatra.conversion.SymmetricEncryptionUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;
import zendatra.server.UserStorage;

/** Public links and app links over HTTP /idc, and what an anonymous request with a link may do. */
public class SharedLinksTest
{
  private static final String ADMIN = "sysadmin:idc";
  private static final String BOB = "bob:pw";
  private static final String CODE = "Secret123";

  @BeforeAll
  public static void configure()
  {
    // Access codes are required for every public link, and uploads through a link are capped at 1
    // MB, which the anonymous upload test exceeds by one byte.
    HostFixture.configure("Users=sysadmin:idc,bob:pw\nPublicLinkAccessCodeRequired=true\nPublicLinkMaxUploadSizeInMB=1");
  }

  @Test
  public void createsPublicLinksOnFilesAndFolders() throws Exception
  {
    String folder = folder("Create");
    String file = fileIn(ADMIN, folder, "a.txt", "A").at("/LocalData/fFileGUID").asText();
    JsonNode reply = call(ADMIN, "CREATE_SHARED_LINK&item=fFileGUID:" + file + "&dLinkName=First&dLinkDesc=To+read"
      + "&dAccessCode=" + CODE + "&dExpirationDate=" + LocalDate.now().plusDays(10) + "&dLinkPrivilege=R");
    JsonNode link = reply.at("/ResultSets/SharedLinks");
    // File links get ids starting "LD" and folder links ids starting "LF".
    assertTrue(value(link, "dLinkID", 0).startsWith("LD"));
    assertEquals("R", value(link, "dLinkPrivilege", 0));
    assertEquals("sysadmin", value(link, "dCreator", 0));
    // Only the first ten characters, the yyyy-MM-dd date, are compared, since the stored value may
    // carry a time.
    assertEquals(LocalDate.now().plusDays(10).toString(), value(link, "dExpirationDate", 0).substring(0, 10));

    reply = call(ADMIN, "CREATE_SHARED_LINK&item=fFolderGUID:" + folder + "&dLinkName=First&dAccessCode=" + CODE
      + "&dLinkPrivilege=RW");
    assertTrue(value(reply.at("/ResultSets/SharedLinks"), "dLinkID", 0).startsWith("LF"));
    assertEquals("RW", value(reply.at("/ResultSets/SharedLinks"), "dLinkPrivilege", 0));

    // A second link with the name "First" on the same folder is refused.
    assertError(call(ADMIN, "CREATE_SHARED_LINK&item=fFolderGUID:" + folder + "&dLinkName=First&dAccessCode=" + CODE),
      "csLinkWithSameNameExists");
    assertError(call(ADMIN, "CREATE_SHARED_LINK&item=fFolderGUID:" + folder + "&dLinkName=Old&dAccessCode=" + CODE
      + "&dExpirationDate=" + LocalDate.now().minusDays(1)), "csLinkExpirationDateInThePast");
    // Since codes are required, a link without one is refused with a key naming dAccessCode.
    assertError(call(ADMIN, "CREATE_SHARED_LINK&item=fFolderGUID:" + folder + "&dLinkName=Open"), "dAccessCode");
  }

  @Test
  public void getsEditsAndDeletesLinksForUsersWithRightsOnTheItem() throws Exception
  {
    String folder = folder("Edit");
    String id = createLink("fFolderGUID:" + folder, "Team", "R");
    // bob may read the link's details but may neither edit nor delete it.
    assertEquals("Team", value(call(BOB, "GET_SHARED_LINK_INFO&item=dLinkID:" + id).at("/ResultSets/SharedLinks"),
      "dLinkName", 0));
    assertError(call(BOB, "EDIT_SHARED_LINK&item=dLinkID:" + id + "&dLinkName=Mine"),
      "csInsufficientPrivilegeToEditSharedLink");

    JsonNode link = call(ADMIN, "EDIT_SHARED_LINK&item=dLinkID:" + id + "&dLinkName=Team+B&dLinkPrivilege=RW")
      .at("/ResultSets/SharedLinks");
    assertEquals("Team B", value(link, "dLinkName", 0));
    assertEquals("RW", value(link, "dLinkPrivilege", 0));
    // The edit passed no dAccessCode, so the old code is kept.
    assertEquals(CODE, value(link, "dAccessCode", 0));

    assertError(call(BOB, "DELETE_SHARED_LINK&item=dLinkID:" + id), "csInsufficientPrivilegeToDeleteSharedLink");
    assertEquals("0", call(ADMIN, "DELETE_SHARED_LINK&item=dLinkID:" + id).at("/LocalData/StatusCode").asText());
    assertError(call(ADMIN, "GET_SHARED_LINK_INFO&item=dLinkID:" + id), "csInvalidSharedLink");
  }

  @Test
  public void listsTheLinksOnAnItemByPage() throws Exception
  {
    String item = "fFolderGUID:" + folder("List");
    createLink(item, "b", "R");
    createLink(item, "a", "R");
    // The third link is created and then dated one day in the past, so only two links count unless
    // expired links are included.
    WorkspaceUtils.getWorkspace("system").executeSQL("UPDATE SharedLinks SET dExpirationDate = "
      + "DATEADD('DAY', -1, CURRENT_TIMESTAMP) WHERE dLinkID = ?", createLink(item, "c", "R"));

    // Sorted by name in descending order with count=1, only "b" comes back, out of the 2 unexpired
    // links, and hasMoreResults is 1.
    JsonNode page = call(ADMIN, "GET_SHARED_LINKS_FOR_OBJECT&item=" + item + "&sortField=dLinkName&sortOrder=desc&count=1");
    assertEquals("b", value(page.at("/ResultSets/SharedLinks"), "dLinkName", 0));
    assertEquals(1, page.at("/ResultSets/SharedLinks/rows").size());
    assertEquals("2", page.at("/LocalData/totalResults").asText());
    assertEquals("1", page.at("/LocalData/hasMoreResults").asText());

    // With expired links included there are 3, and startRow=1 skips the first row ("a"), so "b"
    // and "c" follow.
    page = call(ADMIN, "GET_SHARED_LINKS_FOR_OBJECT&item=" + item + "&includeExpiredLinks=1&startRow=1&count=5");
    assertEquals("b", value(page.at("/ResultSets/SharedLinks"), "dLinkName", 0));
    assertEquals("c", value(page.at("/ResultSets/SharedLinks"), "dLinkName", 1));
    assertEquals("3", page.at("/LocalData/totalResults").asText());
    assertEquals("0", page.at("/LocalData/hasMoreResults").asText());
    // A page size of 101 is refused.
    assertError(call(ADMIN, "GET_SHARED_LINKS_FOR_OBJECT&item=" + item + "&count=101"), "csLinkInvalidCount");
  }

  @Test
  public void deletesAllLinksOnAnItemAndReadsTheConfiguration() throws Exception
  {
    String item = "fFolderGUID:" + folder("DeleteAll");
    createLink(item, "one", "R");
    createLink(item, "two", "R");
    assertError(call(BOB, "DELETE_SHARED_LINKS_FOR_OBJECT&item=" + item), "csInsufficientPrivilegeToDeleteSharedLinksOnItem");
    call(ADMIN, "DELETE_SHARED_LINKS_FOR_OBJECT&item=" + item);
    assertEquals("0", call(ADMIN, "GET_SHARED_LINKS_FOR_OBJECT&item=" + item).at("/LocalData/totalResults").asText());

    JsonNode config = call(BOB, "GET_SHARED_LINK_CONFIGURATION").at("/LocalData");
    assertEquals("1", config.get("accessCodeRequired").asText());
    // None of these limits is set in configure, so these are the defaults the service reports.
    assertEquals("30", config.get("defaultExpirationDateInDays").asText());
    assertEquals("180", config.get("maximumExpirationDateInDays").asText());
    assertEquals("25", config.get("perItemLimit").asText());
  }

  @Test
  public void createsAppLinksAndRefreshesTheirAccessToken() throws Exception
  {
    String folder = folder("App");
    JsonNode checkedIn = fileIn(ADMIN, folder, "app.txt", "app");
    String file = checkedIn.at("/LocalData/fFileGUID").asText();
    // The assigned user viewer1 is created on demand as a LOCAL user.
    JsonNode link = call(ADMIN, "CREATE_APP_LINK&item=fFileGUID:" + file + "&dAssignedUser=viewer1&dLinkPrivilege=RW")
      .at("/LocalData");
    String id = link.get("dAppLinkID").asText();
    assertTrue(id.startsWith("LD"));
    assertTrue(link.get("dEmbedUrl").asText().contains("IdcService=REDWOODUI_VIEWER&dDocName="));
    assertEquals("LOCAL", UserStorage.getUserData("viewer1").getProperty("dUserAuthType"));
    String access = "&dAppLinkID=" + id + "&dAppLinkAccessToken=" + link.get("dAppLinkAccessToken").asText();
    // Passing no user sends the request without an account; the app link id and access token make
    // it run as viewer1.
    JsonNode info = call(null, "DOC_INFO_BY_NAME&dDocName=" + checkedIn.at("/LocalData/dDocName").asText() + access);
    assertEquals("viewer1", info.at("/LocalData/dUser").asText());
    assertEquals("app.txt", value(info.at("/ResultSets/DOC_INFO"), "dOriginalName", 0));
    String other = fileIn(ADMIN, folder, "other.txt", "other").at("/LocalData/dDocName").asText();
    // The link is on app.txt only, so another file in the same folder is refused.
    assertError(call(null, "DOC_INFO_BY_NAME&dDocName=" + other + access), "csItemNotSharedWithLink");

    String tokens = "&dAppLinkAccessToken=" + link.get("dAppLinkAccessToken").asText() + "&dAppLinkRefreshToken=";
    JsonNode refreshed = call(ADMIN, "GET_APP_LINK_ACCESS_TOKEN&item=dAppLinkID:" + id + tokens
      + link.get("dAppLinkRefreshToken").asText()).at("/LocalData");
    assertEquals("0", refreshed.get("StatusCode").asText());
    assertNotEquals(link.get("dAppLinkAccessToken").asText(), refreshed.get("dAppLinkAccessToken").asText());

    String otherToken = call(ADMIN, "CREATE_APP_LINK&item=fFileGUID:" + file + "&dAssignedUser=viewer2")
      .at("/LocalData/dAppLinkRefreshToken").asText();
    // A refresh token issued for another app link does not match this link's tokens.
    assertError(call(ADMIN, "GET_APP_LINK_ACCESS_TOKEN&item=dAppLinkID:" + id + tokens + otherToken),
      "csInvalidAppLinkTokens");
    // Builds a refresh token that expired a second ago: the digest of the link id, "-", and the
    // time, encrypted and Base64 encoded with "+" as "_" and "/" as "-".
    String hash = CryptoCommonUtils.hexEncodeStringWithDigest(id, "SHA-256", 15);
    byte[] expired = SymmetricEncryptionUtils.encrypt((hash + "-" + (System.currentTimeMillis() - 1000))
      .getBytes(StandardCharsets.UTF_8));
    assertError(call(ADMIN, "GET_APP_LINK_ACCESS_TOKEN&item=dAppLinkID:" + id + tokens
      + Base64.getEncoder().encodeToString(expired).replace('+', '_').replace('/', '-')), "csExpiredAppLinkRefreshToken");
  }

  @Test
  public void anonymousUsersReadBrowseAndCheckInThroughALink() throws Exception
  {
    String folder = folder("Anonymous");
    String name = fileIn(ADMIN, folder, "shared.txt", "shared text").at("/LocalData/dDocName").asText();
    String link = "&dLinkID=" + createLink("fFolderGUID:" + folder, "Drop box", "RW");
    // Without a link, the anonymous request is refused with HTTP 401.
    assertEquals(401, HostFixture.getAs(null, "IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + name).statusCode());

    JsonNode info = call(null, "DOC_INFO_BY_NAME&dDocName=" + name + link + "&dAccessCode=" + CODE);
    assertEquals("0", info.at("/LocalData/StatusCode").asText(), info.at("/LocalData/StatusMessage").asText());
    assertEquals("/Anonymous/shared.txt", info.at("/LocalData/ownerFilePath").asText());
    assertError(call(null, "DOC_INFO_BY_NAME&dDocName=" + name + link), "csAccessCodeRequiredForLinkAccess");
    assertArrayEquals("shared text".getBytes(StandardCharsets.UTF_8),
      HostFixture.getAs(null, "IdcService=GET_FILE&dDocName=" + name + link + "&dAccessCode=" + CODE).body());
    // Without the code, GET_FILE returns a page with a dAccessCode field and the link id;
    // substring(9) strips "&dLinkID=".
    String prompt = new String(HostFixture.getAs(null, "IdcService=GET_FILE&dDocName=" + name + link).body(),
      StandardCharsets.UTF_8);
    assertTrue(prompt.contains("name=\"dAccessCode\"") && prompt.contains(link.substring(9)));

    JsonNode browse = call(null, "FLD_BROWSE&item=fFolderGUID:" + folder + link + "&dAccessCode=" + CODE);
    assertEquals("shared.txt", value(browse.at("/ResultSets/ChildFiles"), "fFileName", 0));
    assertEquals("RW", value(browse.at("/ResultSets/ChildFiles"), "filePermissions", 0));
    assertError(call(null, "FLD_BROWSE&item=fFolderGUID:" + folder("Other") + link + "&dAccessCode=" + CODE),
      "csItemNotSharedWithLink");

    Map<String, String> fields = new HashMap<>(Map.of("dLinkID", link.substring(9), "dAccessCode", CODE,
      "parent", "fFolderGUID:" + folder));
    // A file uploaded through the link is authored by the link's creator, sysadmin, and a second
    // revision keeps that author.
    String added = fileIn(null, fields, "upload.txt", "uploaded").at("/LocalData/dDocName").asText();
    assertEquals("sysadmin", value(call(ADMIN, "DOC_INFO_BY_NAME&dDocName=" + added).at("/ResultSets/DOC_INFO"),
      "dDocAuthor", 0));
    fields.put("dDocName", added);
    fileIn(null, fields, "upload.txt", "second");
    assertEquals("sysadmin", value(call(ADMIN, "DOC_INFO_BY_NAME&dDocName=" + added).at("/ResultSets/DOC_INFO"),
      "dDocAuthor", 0));
    assertError(fileIn(null, fields, "big.bin", "x".repeat(1024 * 1024 + 1)), "csLinkFileSizeTooBig");
    JsonNode capabilities = call(null, "FLD_TEST_USER_CAPABILITIES&item=fFolderGUID:" + folder + link
      + "&dAccessCode=" + CODE).at("/LocalData");
    assertEquals("1", capabilities.get("CREATE_CHILD_DOCUMENT").asText());
    // Through an RW link a child document may be created but MOVE reports -1.
    assertEquals("-1", capabilities.get("MOVE").asText());
  }

  @Test
  public void anonymousUsersCreateAndDeleteFolderItemsAsFarAsTheLinkGoes() throws Exception
  {
    String folder = folder("Writable");
    String file = "&item=fFileGUID:" + fileIn(ADMIN, folder, "w.txt", "w").at("/LocalData/fFileGUID").asText();
    String link = "&dAccessCode=" + CODE + "&dLinkID=" + createLink("fFolderGUID:" + folder, "Write", "RW");
    String created = call(null, "FLD_CREATE_FOLDER&fFolderName=Sub&parent=fFolderGUID:" + folder + link)
      .at("/LocalData/fFolderGUID").asText();
    // The folder created through the link is owned by sysadmin, as are files uploaded through it.
    assertEquals("sysadmin", value(call(ADMIN, "FLD_INFO&item=fFolderGUID:" + created).at("/ResultSets/FolderInfo"),
      "fOwner", 0));
    // An RW link allows neither a folder with no parent nor a delete; the RWD link below allows
    // the delete.
    assertError(call(null, "FLD_CREATE_FOLDER&fFolderName=Top" + link), "csFldInsufficientPrivilege");
    assertError(call(null, "FLD_DELETE" + file + link), "csFldInsufficientPrivilege");

    link = "&dAccessCode=" + CODE + "&dLinkID=" + createLink("fFolderGUID:" + folder, "Delete", "RWD");
    assertEquals("0", call(null, "FLD_DELETE" + file + link).at("/LocalData/StatusCode").asText());
    // After the delete through the link, FLD_INFO on the file returns -16.
    assertEquals("-16", call(ADMIN, "FLD_INFO" + file).at("/LocalData/StatusCode").asText());
  }

  @Test
  public void aReadOnlyLinkDeletesNoRevision() throws Exception
  {
    String folder = folder("ReadOnly");
    String dID = fileIn(ADMIN, new HashMap<>(Map.of("parent", "fFolderGUID:" + folder, "dSecurityGroup", "Secure")),
      "s.txt", "secure").at("/LocalData/dID").asText();
    String link = "&dAccessCode=" + CODE + "&dLinkID=" + createLink("fFolderGUID:" + folder, "Read", "R");
    // The revision sits in the Secure group, and a read-only link on its folder may not delete it.
    assertError(call(null, "DELETE_REV&dID=" + dID + link), "csInsufficientPrivilege");
    assertEquals("0", call(ADMIN, "DOC_INFO&dID=" + dID).at("/LocalData/StatusCode").asText());
  }

  @Test
  public void docInfoTellsOfLinksAndDeletingTheItemRemovesThem() throws Exception
  {
    String folder = folder("Flagged");
    JsonNode file = fileIn(ADMIN, folder, "flag.txt", "flag");
    String name = file.at("/LocalData/dDocName").asText();
    String unlinked = fileIn(ADMIN, folder("Plain"), "plain.txt", "plain").at("/LocalData/dDocName").asText();
    String id = createLink("fFileGUID:" + file.at("/LocalData/fFileGUID").asText(), "Flag", "R");
    assertEquals("1", call(ADMIN, "DOC_INFO_BY_NAME&dDocName=" + name).at("/LocalData/hasSharedLinks").asText());
    assertEquals("1", call(ADMIN, "DOC_INFO&dID=" + file.at("/LocalData/dID").asText())
      .at("/LocalData/hasSharedLinks").asText());
    assertEquals("0", call(ADMIN, "DOC_INFO_BY_NAME&dDocName=" + unlinked).at("/LocalData/hasSharedLinks").asText());
    assertEquals("1", call(ADMIN, "FLD_INFO&item=fFileGUID:" + file.at("/LocalData/fFileGUID").asText())
      .at("/LocalData/hasSharedLinks").asText());

    // Deleting the item also deletes its link, so the link lookup fails afterwards.
    assertEquals("0", call(ADMIN, "DELETE_DOC&dDocName=" + name).at("/LocalData/StatusCode").asText());
    assertError(call(ADMIN, "GET_SHARED_LINK_INFO&item=dLinkID:" + id), "csInvalidSharedLink");
  }

  private static JsonNode call(String user, String query) throws Exception
  {
    // IsJson=1 comes first so every service answers in JSON, errors included.
    return HostFixture.json(HostFixture.getAs(user, "IsJson=1&IdcService=" + query));
  }

  private static String folder(String name) throws Exception
  {
    return call(ADMIN, "FLD_CREATE_FOLDER&fFolderName=" + name).at("/LocalData/fFolderGUID").asText();
  }

  private static JsonNode fileIn(String user, String folder, String fileName, String text) throws Exception
  {
    return fileIn(user, new HashMap<>(Map.of("parent", "fFolderGUID:" + folder)), fileName, text);
  }

  private static JsonNode fileIn(String user, Map<String, String> fields, String fileName, String text)
    throws Exception
  {
    Map<String, String> form = HostFixture.checkinForm(fileName);
    // Fields given by the caller override the defaults from checkinForm, for example the parent
    // folder or dDocName for a new revision.
    form.putAll(fields);
    return HostFixture.json(HostFixture.postMultipartAs(user, form, fileName, text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String createLink(String item, String name, String privilege) throws Exception
  {
    // Names are URL-encoded because some, such as "Drop box", contain spaces.
    return value(call(ADMIN, "CREATE_SHARED_LINK&item=" + item + "&dLinkName=" + URLEncoder.encode(name, "UTF-8")
      + "&dAccessCode=" + CODE + "&dLinkPrivilege=" + privilege).at("/ResultSets/SharedLinks"), "dLinkID", 0);
  }

  private static void assertError(JsonNode reply, String key)
  {
    assertNotEquals("0", reply.at("/LocalData/StatusCode").asText());
    // On failure the server's StatusMessage is shown.
    assertTrue(reply.at("/LocalData/StatusMessageKey").asText().contains(key),
      reply.at("/LocalData/StatusMessage").asText());
  }

  /** The value of the field in a row of a result set in the native JSON form. */
}
