/*
 * Runs the scanner against a clamd started by the stub script, with the host configured once for
 * the whole class. Each test checks files in under the title "Scanned" and reads scan flags and
 * status through services. It forces states through setStatus, which calls the QA status service,
 * and then checks how download, replace, restore, capabilities, delete, search and the script
 * function react. Flag "3" is seen on files scanned at check-in and "8" on files left for a later
 * scan. Background results are awaited by polling.
 */
package zendatra.server.virusscanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.server.HostFixture.local;
import static zendatra.server.HostFixture.value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

/**
 * The scanner against a clamd started by the stub script: files of up to 60 bytes (or .txt files
 * of up to 100000 bytes) are scanned at once, larger ones in the background.
 */
public class VirusScanTest
{
  /**
   * The tests expect clamd to report these 68 bytes as infected; at 68 bytes they exceed the
   * 60-byte threshold unless named .txt.
   */
  static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
    .getBytes(StandardCharsets.US_ASCII);
  static final byte[] CLEAN = "a clean file".getBytes(StandardCharsets.US_ASCII);
  private static String s_startLog;

  @BeforeAll
  public static void start() throws Exception
  {
    // With these limits a 12-byte CLEAN or 68-byte EICAR .txt stays under 100000 and is scanned
    // inline. A 100-byte .bin or a 68-byte .com passes 60 and goes to the poller, which wakes
    // every 200 ms.
    HostFixture.configure("AntiVirusEnabled=true\nAntiVirusPort=" + Clamd.start(null)
      + "\nAntiVirusAsyncMinFileSize=60\nAntiVirusAsyncScanOfficeExtensions=txt\nAntiVirusAsyncMinFileSizeOffice=100000"
      + "\nBackgroundPollerSleepinMS=200\nVirusFalsePositiveListConsulted=true\nVirusFalsePositiveList=" + "0".repeat(64)
      + "\nIncludeVirusScanAdminMailToWithVirusEmail=true\nVirusScanAdminMailToEmailAddress=security@example.com");
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Whatever is written to stderr while url() runs is captured for the version check; the
    // finally restores the real stream even if url() throws.
    System.setErr(new PrintStream(log, true));
    try
    {
      HostFixture.url();
    }
    finally
    {
      System.setErr(err);
    }
    s_startLog = log.toString();
  }

  @Test
  public void initContactsClamdAndReportsItsVersion()
  {
    assertTrue(s_startLog.contains("ClamAV version reported: ClamAV "), s_startLog);
  }

  @Test
  public void checkInIsScannedAndAnInfectedFileRefused() throws Exception
  {
    JsonNode clean = checkin("clean.txt", CLEAN);
    assertEquals("3", local(clean, "dScanFlags"));
    assertEquals("CLEAN", local(status("dID=" + local(clean, "dID")), "dScanStatus"));

    // The 68-byte .txt is under the .txt limit, so it is scanned inline and the upload is refused
    // with HTTP 400 and status -96.
    HttpResponse<byte[]> response = HostFixture.postMultipart(HostFixture.checkinForm("Scanned"), "eicar.txt", EICAR);
    assertEquals(400, response.statusCode(), new String(response.body()));
    JsonNode infected = HostFixture.json(response);
    assertEquals("-96", local(infected, "StatusCode"));
    assertTrue(local(infected, "StatusMessage").contains("csCheckInFileInfected"));

    // 100 bytes named .bin exceed 60 and are not .txt, so the file is accepted unscanned with flag
    // 8.
    assertEquals("8", local(checkin("large.bin", new byte[100]), "dScanFlags"));
  }

  @Test
  public void backgroundScanStoresFlagsAndDeletesAnInfectedRevisionMailingItsAuthor() throws Exception
  {
    // Gives sysadmin an address so the author of the infected revision can be mailed.
    WorkspaceUtils.getWorkspace("system").executeSQL("MERGE INTO Users (dName, dEmail) KEY (dName) VALUES (?, ?)",
      "sysadmin", "sysadmin@example.com");
    String clean = local(checkin("large.bin", new byte[100]), "dID");
    // .com is not in the inline list and 68 > 60, so this infected file is accepted at first and
    // only found by the background scan.
    JsonNode infected = checkin("eicar.com", EICAR);
    assertEquals("8", local(infected, "dScanFlags"));
    // Waits up to 300 × 200 ms = 60 seconds for the background scan of the clean file.
    for (int i = 0; i < 300 && !local(status("dID=" + clean), "dScanStatus").equals("CLEAN"); i++)
    {
      Thread.sleep(200);
    }
    assertEquals("CLEAN", local(status("dID=" + clean), "dScanStatus"));
    // The author is mailed after the revision is deleted.
    File mails = new File(SharedObjects.getEnvironmentValue("DataDir"), "mail");
    // Keeps waiting while the revision still exists or the mail folder is missing or empty,
    // because both must hold before the mail is read.
    for (int i = 0; i < 300 && (local(docInfo(local(infected, "dID")), "StatusCode").equals("0") || mails.list() == null
      || mails.list().length == 0); i++)
    {
      Thread.sleep(200);
    }
    // -16 is the reply once the revision is gone.
    assertEquals("-16", local(docInfo(local(infected, "dID")), "StatusCode"));
    String mail = Files.readString(mails.listFiles()[0].toPath());
    assertTrue(mail.startsWith("To: sysadmin@example.com\n"), mail);
    assertTrue(mail.contains("Scanned.com found it INFECTED. Deleted: true.\nAdministrator: security@example.com SHA-256: "
      + "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"), mail);
  }

  @Test
  public void downloadChecksTheStoredFlags() throws Exception
  {
    String dID = local(checkin("clean.txt", CLEAN), "dID");
    assertArrayEquals(CLEAN, HostFixture.get("IdcService=GET_FILE&dID=" + dID).body());

    setStatus(dID, "infected");
    JsonNode refused = HostFixture.json(HostFixture.get("IdcService=GET_FILE&IsJson=1&dID=" + dID));
    assertEquals("-32", local(refused, "StatusCode"));
    assertTrue(local(refused, "StatusMessage").contains("csFileInfectedCannotDownload"));
    // allowDownloadIfInfected=1 lets the stored bytes through despite the infected mark, while
    // DOC_INFO still reports it unavailable.
    assertArrayEquals(CLEAN, HostFixture.get("IdcService=GET_FILE&allowDownloadIfInfected=1&dID=" + dID).body());
    JsonNode info = docInfo(dID);
    assertEquals("infected", local(info, "VirusScanStatus"));
    assertEquals("1", local(info, "ItemNotAvailable"));

    setStatus(dID, "unscanned");
    // An unscanned file is scanned on download; the stored status becomes CLEAN afterwards.
    assertArrayEquals(CLEAN, HostFixture.get("IdcService=GET_FILE&dID=" + dID).body());
    assertEquals("CLEAN", local(status("dID=" + dID), "dScanStatus"));
  }

  @Test
  public void replacedFileStreamIsScanned() throws Exception
  {
    String dID = local(checkin("clean.txt", CLEAN), "dID");
    Map<String, String> fields = Map.of("IdcService", "UPDATE_DOCINFO_BYFORM", "dID", dID, "IsJson", "1");
    // Although 68 bytes named .bin would go to the background at check-in, a replaced stream is
    // refused at once.
    HttpResponse<byte[]> response = HostFixture.postMultipart(fields, "eicar.bin", EICAR);
    assertEquals(400, response.statusCode());
    assertTrue(local(HostFixture.json(response), "StatusMessage").contains("csCheckInFileInfected"));
    setStatus(dID, "infected");
    // A clean replacement succeeds even while the item is marked infected and resets its status to
    // CLEAN.
    assertEquals("0", local(HostFixture.json(HostFixture.postMultipart(fields, "other.bin", CLEAN)), "StatusCode"));
    assertEquals("CLEAN", local(status("dID=" + dID), "dScanStatus"));
  }

  @Test
  public void docInfoAndSearchResultsCarryTheScanColumns() throws Exception
  {
    JsonNode checkin = checkin("listed.txt", CLEAN);
    JsonNode info = docInfo(local(checkin, "dID"));
    assertEquals("3", value(info.at("/ResultSets/DOC_INFO"), "dScanFlags", 0));
    assertEquals("CLEAN", value(info.at("/ResultSets/DOC_INFO"), "dScanStatus", 0));
    assertFalse(value(info.at("/ResultSets/DOC_INFO"), "dScanDate", 0).isEmpty());

    // QueryText is dDocName <matches> `name` in URL encoding; isAddScanMetadata=1 adds the scan
    // columns to the hits.
    JsonNode results = HostFixture.json(HostFixture.get("IdcService=GET_SEARCH_RESULTS&IsJson=1&isAddScanMetadata=1"
      + "&QueryText=dDocName+%3Cmatches%3E+%60" + local(checkin, "dDocName") + "%60")).at("/ResultSets/SearchResults");
    assertEquals("CLEAN", value(results, "dScanStatus", 0));

    String file = "fFileGUID:" + local(checkinInFolder("filed.txt"), "fFileGUID");
    JsonNode fileInfo = HostFixture.json(HostFixture.get("IdcService=FLD_INFO&IsJson=1&item=" + file));
    assertEquals("CLEAN", value(fileInfo.at("/ResultSets/FileInfo"), "dScanStatus", 0));
  }

  @Test
  public void restoreOfAnInfectedRevisionIsBlockedAndCapabilitiesFollowTheScan() throws Exception
  {
    JsonNode first = checkinInFolder("restored.txt");
    String item = "fFileGUID:" + local(first, "fFileGUID");
    // A second revision of the same item makes revision 1 a restorable older revision.
    HostFixture.checkin("Scanned", "second.txt", CLEAN, "dDocName", local(first, "dDocName"));
    setStatus(local(first, "dID"), "infected");
    JsonNode refused = HostFixture.json(HostFixture.get("IdcService=FLD_RESTORE_REVISION&IsJson=1&dRevLabel=1&item=" + item));
    assertEquals("-32", local(refused, "StatusCode"));
    assertTrue(local(refused, "StatusMessage").contains("csRestoreFailed"));
    setStatus(local(first, "dID"), "clean");
    // The restore creates a third revision, so the reply's dRevisionID is 3.
    assertEquals("3", local(HostFixture.json(HostFixture.get("IdcService=FLD_RESTORE_REVISION&IsJson=1&dRevLabel=1&item="
      + item)), "dRevisionID"));

    String capabilities = "IdcService=FLD_TEST_USER_CAPABILITIES&IsJson=1&item=dID:" + local(first, "dID");
    assertEquals("1", local(HostFixture.json(HostFixture.get(capabilities)), "MOVE"));
    setStatus(local(first, "dID"), "infected");
    JsonNode restricted = HostFixture.json(HostFixture.get(capabilities));
    // Once marked infected, MOVE and APPROVE turn 0 while DELETE stays 1.
    assertEquals("0", local(restricted, "MOVE"));
    assertEquals("0", local(restricted, "APPROVE"));
    assertEquals("1", local(restricted, "DELETE"));
  }

  @Test
  public void deletingARevisionRemovesItsScanStatus() throws Exception
  {
    String dID = local(checkin("deleted.txt", CLEAN), "dID");
    assertEquals("0", local(HostFixture.json(HostFixture.get("IdcService=DELETE_REV&IsJson=1&dID=" + dID)), "StatusCode"));
    assertTrue(local(status("dID=" + dID), "StatusMessage").contains("csVirusScanStatusDetailsNotFound"));
  }

  @Test
  public void servicesReportResubmitAndConfigure() throws Exception
  {
    JsonNode checkin = checkin("resubmit.txt", CLEAN);
    String dID = local(checkin, "dID");
    assertEquals("3", local(status("dDocName=" + local(checkin, "dDocName") + "&dRevisionID=1"), "dScanFlags"));
    setStatus(dID, "infected");
    JsonNode resubmitted = HostFixture.json(HostFixture.get("IdcService=RESUBMIT_FOR_VIRUS_SCANNING&IsJson=1&dID=" + dID));
    assertEquals("CLEAN", local(resubmitted, "dScanStatus"));
    setStatus(dID, "infected");
    assertEquals("CLEAN", local(HostFixture.json(HostFixture.get("IdcService=RESUBMIT_FOR_VIRUS_SCANNING&IsJson=1&dDocName="
      + local(checkin, "dDocName") + "&dRevLabel=1")), "dScanStatus"));
    // An empty query leaves only the trailing "&", so no item is named and the service reports a
    // missing parameter.
    assertTrue(local(status(""), "StatusMessage").contains("csRequiredParameterMissing"));

    JsonNode config = HostFixture.json(HostFixture.get("IdcService=GET_ANTIVIRUS_CONFIG&IsJson=1"));
    assertEquals("true", local(config, "AntiVirusEnabled"));
    assertEquals("60", local(config, "AntiVirusAsyncMinFileSize"));
  }

  @Test
  public void scriptFunctionTellsWhetherTheItemIsClean() throws Exception
  {
    JsonNode checkin = checkin("script.txt", CLEAN);
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", local(checkin, "dDocName"));
    binder.putLocal("dRevisionID", "1");
    // The function reads dDocName and dRevisionID from the binder's local data.
    assertEquals("true", new PageMerger(binder, new ExecutionContextAdaptor()).evaluateScript("<$isDocumentScanClean()$>"));
    setStatus(local(checkin, "dID"), "infected");
    assertEquals("false", new PageMerger(binder, new ExecutionContextAdaptor()).evaluateScript("<$isDocumentScanClean()$>"));
  }

  @Test
  public void renditionIdsAreRenamedOnceAtStart() throws Exception
  {
    String dID = local(checkin("renamed.txt", CLEAN), "dID");
    JsonNode info = docInfo(dID).at("/ResultSets/DOC_INFO");
    // Stores a status row under the rendition id "primary", not "primaryFile" as setStatus does,
    // to see what the start-up filter does with it.
    HostFixture.get("IdcService=SET_ANTIVIRUS_SCAN_STATUS_QA&dRenditionID=primary&StatusToSet=infected&dID=" + dID
      + "&dDocName=" + value(info, "dDocName", 0) + "&dRevisionID=1");
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    PluginFilters.filter("extraAfterServicesLoadInit", ws, new DataBinder(), new IdcExtendedLoader(ws));
    // The first run leaves the "primary" row in place while the VirusScanIntegration row exists in
    // DBConfig; after that row is deleted, the next run removes it and records the value 1.
    String primaryRows = "SELECT COUNT(*) FROM DocVirusScanStatus WHERE dRenditionID = 'primary' AND dID = ?";
    assertEquals("1", ws.createResultSetSQL(primaryRows, dID).getStringValue(0));

    ws.executeSQL("DELETE FROM DBConfig WHERE dName = 'VirusScanIntegration'");
    PluginFilters.filter("extraAfterServicesLoadInit", ws, new DataBinder(), new IdcExtendedLoader(ws));
    assertEquals("0", ws.createResultSetSQL(primaryRows, dID).getStringValue(0));
    assertEquals("1", new IdcExtendedLoader(ws).getDBConfigValue("ComponentUpdate", "VirusScanIntegration", "12.2.1.4.0"));
  }

  static JsonNode checkin(String fileName, byte[] content) throws Exception
  {
    return HostFixture.checkin("Scanned", fileName, content);
  }

  /** Checks in a clean file into a new folder; the reply carries fFileGUID. */
  static JsonNode checkinInFolder(String fileName) throws Exception
  {
    // Creates a folder named after the file and checks the file into it through fParentGUID.
    return HostFixture.checkin("Scanned", fileName, CLEAN, "fParentGUID", local(HostFixture.json(
      HostFixture.get("IdcService=FLD_CREATE_FOLDER&IsJson=1&fFolderName=" + fileName)), "fFolderGUID"));
  }

  /**
   * The query is appended after "&"; it may be empty.
   */
  static JsonNode status(String query) throws Exception
  {
    return HostFixture.json(HostFixture.get("IdcService=GET_VIRUS_SCAN_STATUS&IsJson=1&" + query));
  }

  static JsonNode docInfo(String dID) throws Exception
  {
    return HostFixture.json(HostFixture.get("IdcService=DOC_INFO&IsJson=1&dID=" + dID));
  }

  /** Marks the revision's primary file infected, clean or (any other word) unscanned. */
  static void setStatus(String dID, String status) throws Exception
  {
    // The QA service needs dDocName and dRevisionID beside dID, so they are read from DOC_INFO
    // first.
    JsonNode info = docInfo(dID).at("/ResultSets/DOC_INFO");
    HostFixture.get("IdcService=SET_ANTIVIRUS_SCAN_STATUS_QA&dRenditionID=primaryFile&dID=" + dID + "&dDocName="
      + value(info, "dDocName", 0) + "&dRevisionID=" + value(info, "dRevisionID", 0) + "&StatusToSet=" + status);
  }
}
