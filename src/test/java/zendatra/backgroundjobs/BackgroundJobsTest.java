/*
 * Runs the background jobs component end to end through the host's services. Jobs start with
 * INIT_BACKGROUND_JOB, are polled with GET_STATUS_BACKGROUND_JOB until they leave READY, PENDING
 * and PROCESSING, and their packages come from REST_GET_PACKAGE_BACKGROUND_JOB. The tests cover
 * startup setup, bulk delete, bulk and folder downloads with access checks, cancel, maintenance
 * cleanup and running a service as another user. Requests without credentials go as sysadmin, and
 * "-16" is the status code expected for refused or absent jobs and items.
 */
package zendatra.backgroundjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.server.HostFixture.local;
import static zendatra.server.HostFixture.value;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zendatra.backgroundjobs.thread.jobs.BackgroundServiceExecutor;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;

public class BackgroundJobsTest
{
  @BeforeAll
  public static void configure()
  {
    // Runs once before the tests, so every test sees these three users.
    HostFixture.configure("Users=sysadmin:idc,jdoe:pw,alice:pw");
  }

  @Test
  public void startSetsUpPollerMaintenanceTypeAndGroupOnce() throws Exception
  {
    // Called so the host is up before looking for a live daemon thread named BackgroundJobPoller.
    HostFixture.url();
    assertTrue(Thread.getAllStackTraces().keySet().stream()
      .anyMatch(t -> t.getName().equals("BackgroundJobPoller") && t.isAlive() && t.isDaemon()));
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    DataBinder binder = new DataBinder();
    binder.putLocal("dSjName", "BackgroundJobMaintenance");
    assertEquals("BACKGROUND_JOB_MAINTENANCE", ws.createResultSet("QscheduledJob", binder).getStringValueByName("sjCommand"));
    // Calling the two create methods again still leaves exactly one BulkFile type and the
    // SecureBulkFile group in place.
    BackgroundJobUtils.createDocTypeForBulkArchive(ws);
    BackgroundJobUtils.createSecurityGroupForBulkArchive(ws);
    assertEquals("1", ws.createResultSetSQL("SELECT COUNT(*) FROM DocTypes WHERE dDocType = 'BulkFile'").getStringValue(0));
    binder.putLocal("dGroupName", "SecureBulkFile");
    assertFalse(ws.createResultSet("Qgroup", binder).isEmpty());
  }

  @Test
  public void jobIsFollowedToCompletionByItsOwnerOrAnAdmin() throws Exception
  {
    // NOSUCHITEM does not exist, yet the job still COMPLETES at 100 percent with one item, and
    // that item is listed under failedItems.
    String jobId = init("jdoe:pw", "BULK_FILE_DELETE", "{\"itemIds\":\"dDocName:NOSUCHITEM\"}");
    JsonNode status = waitForEnd(jobId);
    assertEquals("COMPLETED", status.get("state").asText());
    assertEquals(100, status.get("completedPercentage").asInt());
    assertEquals(1, status.get("totalItemsCount").asInt());
    assertEquals("NOSUCHITEM", status.at("/failedItems/0/id").asText());
    // jdoe asking for the status of a job sysadmin started gets -16, while the owner's own job
    // above was readable.
    assertEquals("-16", local(HostFixture.getAs("jdoe:pw", "IdcService=GET_STATUS_BACKGROUND_JOB&IsJson=1&jobId="
      + init(null, "BULK_FILE_DELETE", "{\"itemIds\":\"dDocName:X\"}")), "StatusCode"));

    // Omitting jobParameters or jobType fails with a message naming the missing key.
    JsonNode reply = HostFixture.json(HostFixture.get("IdcService=INIT_BACKGROUND_JOB&IsJson=1&jobType=BULK_FILE_DELETE"));
    assertTrue(local(reply, "StatusMessage").contains("jobParameterMissing"));
    reply = HostFixture.json(HostFixture.get("IdcService=INIT_BACKGROUND_JOB&IsJson=1&jobParameters=%7B%7D"));
    assertTrue(local(reply, "StatusMessage").contains("jobTypeMissing"));
  }

  @Test
  public void bulkDownloadZipsTheItemsAndServesThePackage() throws Exception
  {
    String first = checkin("first.txt", "first file", null).get("dDocName").asText();
    String secondID = checkin("second.txt", "second file", null).get("dID").asText();
    // itemIds mixes a dDocName and a dID, separated by a comma, and both resolve to files in the
    // zip.
    String jobId = init(null, "BULK_FILE_DOWNLOAD", "{\"itemIds\":\"dDocName:" + first + ",dID:" + secondID + "\"}");
    JsonNode status = waitForEnd(jobId);
    assertEquals("COMPLETED", status.get("state").asText());
    // The package link ends in /.bulk/<jobId>/.download/package, and the reported filesize equals
    // the number of bytes served.
    assertTrue(status.at("/downloadDetails/links/href").asText().endsWith("/.bulk/" + jobId + "/.download/package"));
    byte[] zip = HostFixture.get("IdcService=REST_GET_PACKAGE_BACKGROUND_JOB&jobId=" + jobId).body();
    assertEquals(Map.of("first.txt", "first file", "second.txt", "second file"), unzip(zip));
    assertEquals(status.at("/downloadDetails/filesize").asInt(), zip.length);

    // The inclusive range bytes=0-9 returns 206 Partial Content with exactly 10 bytes.
    HttpResponse<byte[]> range = HostFixture.get("IdcService=REST_GET_PACKAGE_BACKGROUND_JOB&jobId=" + jobId,
      "Range", "bytes=0-9");
    assertEquals(206, range.statusCode());
    assertEquals(10, range.body().length);
  }

  @Test
  public void anOrdinaryUserDownloadsItemsAndAFolderAndOnlySheGetsHerPackage() throws Exception
  {
    String first = checkin("one.txt", "first of two", null).get("dDocName").asText();
    String second = checkin("two.txt", "second of two", null).get("dDocName").asText();
    String jobId = init("alice:pw", "BULK_FILE_DOWNLOAD", "{\"itemIds\":\"dDocName:" + first + ",dDocName:" + second + "\"}");
    assertEquals("COMPLETED", waitForEnd(jobId).get("state").asText());
    String query = "IdcService=REST_GET_PACKAGE_BACKGROUND_JOB&IsJson=1&jobId=" + jobId;
    assertEquals(Map.of("one.txt", "first of two", "two.txt", "second of two"),
      unzip(HostFixture.getAs("alice:pw", query).body()));
    // Only alice, who started the job, can fetch its package; jdoe gets -16.
    assertEquals("-16", local(HostFixture.getAs("jdoe:pw", query), "StatusCode"));
    String folder = createFolder("Shared", null);
    checkin("c.txt", "in a folder", folder);
    // alice can also complete a DOWNLOAD_FOLDER of a folder that sysadmin created.
    assertEquals("COMPLETED", waitForEnd(init("alice:pw", "DOWNLOAD_FOLDER", "{\"parent\":\"fFolderGUID:" + folder + "\"}"))
      .get("state").asText());
  }

  @Test
  public void downloadsOfNothingFailAndHaveNoPackage() throws Exception
  {
    // NOSUCHITEM does not exist and bogus has no type prefix, so nothing resolves. The job FAILS
    // with csBulkActionsDownloadNoItems, and no package is served for it.
    String jobId = init(null, "BULK_FILE_DOWNLOAD", "{\"itemIds\":\"dDocName:NOSUCHITEM,bogus\"}");
    JsonNode status = waitForEnd(jobId);
    assertEquals("FAILED", status.get("state").asText());
    assertTrue(status.get("message").asText().contains("csBulkActionsDownloadNoItems"));
    assertEquals("-16", local(HostFixture.get("IdcService=REST_GET_PACKAGE_BACKGROUND_JOB&IsJson=1&jobId=" + jobId), "StatusCode"));
    // A parent without the fFolderGUID: prefix also fails, with the message naming it.
    status = waitForEnd(init(null, "DOWNLOAD_FOLDER", "{\"parent\":\"NOSUCHFOLDER\"}"));
    assertEquals("FAILED", status.get("state").asText());
    assertTrue(status.get("message").asText().contains("NOSUCHFOLDER"));
  }

  @Test
  public void aDownloadOfOnlyItemsTheUserMayNotReadFails() throws Exception
  {
    // sysadmin checks the file into the Secure group. jdoe cannot read it, so it counts as failed,
    // and with nothing left to download the job fails.
    String secret = local(HostFixture.checkin("secret.txt", "secret.txt", "for sysadmin".getBytes(StandardCharsets.UTF_8),
      "dSecurityGroup", "Secure"), "dDocName");
    JsonNode status = waitForEnd(init("jdoe:pw", "BULK_FILE_DOWNLOAD", "{\"itemIds\":\"dDocName:" + secret + "\"}"));
    assertEquals("FAILED", status.get("state").asText());
    assertEquals(1, status.get("failedItemsCount").asInt());
  }

  @Test
  public void bulkDeleteRemovesRevisionItemAndFolderFile() throws Exception
  {
    JsonNode item = checkin("item.txt", "an item", null);
    String revision = checkin("rev.txt", "revision 1", null).get("dDocName").asText();
    // A second revision under the same dDocName. Deleting by its dID removes only that revision:
    // DOC_INFO on it gives -16 while the name still resolves. The dDocName and fFileGUID entries
    // remove the whole item and the foldered file's item.
    String revision2 = local(HostFixture.checkin("t", "rev.txt", "revision 2".getBytes(StandardCharsets.UTF_8),
      "dDocName", revision), "dID");
    String folder = createFolder("Deletes", null);
    JsonNode filed = checkin("filed.txt", "in a folder", folder);
    String jobId = init(null, "BULK_FILE_DELETE", "{\"itemIDs\":\"dID:" + revision2 + ",dDocName:"
      + item.get("dDocName").asText() + ",fFileGUID:" + filed.get("fFileGUID").asText() + "\"}");
    JsonNode status = waitForEnd(jobId);
    assertEquals(0, status.get("failedItemsCount").asInt());
    assertEquals("-16", local(HostFixture.get("IdcService=DOC_INFO&IsJson=1&dID=" + revision2), "StatusCode"));
    assertEquals("0", local(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + revision), "StatusCode"));
    assertEquals("-16", local(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + item.get("dDocName").asText()), "StatusCode"));
    assertEquals("-16", local(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + filed.get("dDocName").asText()), "StatusCode"));
  }

  @Test
  public void folderDownloadZipsTheTree() throws Exception
  {
    String reports = createFolder("Reports", null);
    // Builds Reports with a subfolder holding b.txt, plus an empty Old. The zip is named after the
    // top folder, entries are prefixed with Reports/, and Old appears as an empty directory entry.
    String year = createFolder("2026", reports);
    createFolder("Old", reports);
    checkin("a.txt", "top file", reports);
    checkin("b.txt", "year file", year);
    String jobId = init(null, "DOWNLOAD_FOLDER", "{\"parent\":\"fFolderGUID:" + reports + "\"}");
    JsonNode status = waitForEnd(jobId);
    assertEquals("Reports.zip", status.at("/downloadDetails/filename").asText());
    Map<String, String> entries = unzip(HostFixture.get("IdcService=REST_GET_PACKAGE_BACKGROUND_JOB&jobId=" + jobId).body());
    assertEquals(Map.of("Reports/2026/b.txt", "year file", "Reports/Old/", "", "Reports/a.txt", "top file"), entries);
  }

  @Test
  public void cancelMarksTheJobCanceled() throws Exception
  {
    HostFixture.url();
    DataBinder row = new DataBinder();
    row.putLocal("dJobID", "QUEUEDJOB1");
    row.putLocal("dJobOwnerID", "sysadmin");
    row.putLocal("dJobData", "{}");
    row.putLocal("dJobType", "CHECKIN_OBJECT_JOB");
    row.putLocal("dJobStatus", "{\"state\":\"READY\"}");
    row.putLocal("dJobState", "READY");
    // The row goes straight into the table through the IBackgroundJob query, bypassing
    // INIT_BACKGROUND_JOB.
    WorkspaceUtils.getWorkspace("system").execute("IBackgroundJob", row);
    // jdoe cannot cancel sysadmin's job. The owner's first cancel succeeds and marks it CANCELED
    // and completed, and a second cancel is refused with -16.
    assertEquals("-16", local(HostFixture.getAs("jdoe:pw", "IdcService=CANCEL_BACKGROUND_JOB&IsJson=1&jobId=QUEUEDJOB1"), "StatusCode"));
    assertEquals("0", local(HostFixture.get("IdcService=CANCEL_BACKGROUND_JOB&IsJson=1&jobId=QUEUEDJOB1"), "StatusCode"));
    JsonNode status = status("QUEUEDJOB1");
    assertEquals("CANCELED", status.get("state").asText());
    assertTrue(status.get("completed").asBoolean());
    assertEquals("-16", local(HostFixture.get("IdcService=CANCEL_BACKGROUND_JOB&IsJson=1&jobId=QUEUEDJOB1"), "StatusCode"));
  }

  @Test
  public void maintenanceDeletesOldJobsAndTheirArchives() throws Exception
  {
    String doc = checkin("old.txt", "old", null).get("dDocName").asText();
    String jobId = init(null, "BULK_FILE_DOWNLOAD", "{\"itemIds\":\"dDocName:" + doc + "\"}");
    waitForEnd(jobId);
    // Moving dJobEndTime back 31 days makes maintenance treat the job as old. It then deletes both
    // the job row and its archive item, named jobId plus "ZipArchive".
    WorkspaceUtils.getWorkspace("system").executeSQL(
      "UPDATE BackgroundJobs SET dJobEndTime = DATEADD('DAY', -31, dJobEndTime) WHERE dJobID = ?", jobId);
    JsonNode reply = HostFixture.json(HostFixture.get("IdcService=BACKGROUND_JOB_MAINTENANCE&IsJson=1"));
    assertEquals("1", local(reply, "DeletedBulkJobs"));
    assertEquals("1", local(reply, "DeletedBulkDownloadFiles"));
    assertEquals("-16", local(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + jobId + "ZipArchive"), "StatusCode"));
    assertEquals("-16", local(HostFixture.get("IdcService=GET_STATUS_BACKGROUND_JOB&IsJson=1&jobId=" + jobId), "StatusCode"));
  }

  @Test
  public void serviceExecutorRunsAServiceAsTheUser() throws Exception
  {
    Path file = Files.writeString(Files.createTempFile(HostFixture.data(), "upload", ".txt"), "by jdoe");
    // The executor runs as jdoe on the system workspace. primaryFile gives the file name, and
    // primaryFile:path gives the temp file on disk. The check-in writes dDocName back into the
    // executor's binder, and dDocAuthor jdoe shows the service ran as that user.
    BackgroundServiceExecutor executor = new BackgroundServiceExecutor("jdoe", WorkspaceUtils.getWorkspace("system"));
    executor.m_binder.putLocal("dDocTitle", "Checked in by jdoe");
    executor.m_binder.putLocal("dDocType", "Document");
    executor.m_binder.putLocal("dSecurityGroup", "Public");
    executor.m_binder.putLocal("primaryFile", "jdoe.txt");
    executor.m_binder.putLocal("primaryFile:path", file.toString());
    executor.executeService("CHECKIN_UNIVERSAL");
    JsonNode info = HostFixture.json(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName="
      + executor.m_binder.getLocal("dDocName")));
    assertEquals("jdoe", value(info.at("/ResultSets/DOC_INFO"), "dDocAuthor", 0));
  }

  /** INIT_BACKGROUND_JOB as the user (sysadmin when null); the job's id. */
  private static String init(String credentials, String type, String json) throws Exception
  {
    String query = "IdcService=INIT_BACKGROUND_JOB&IsJson=1&jobType=" + type + "&jobParameters="
      + URLEncoder.encode(json, StandardCharsets.UTF_8);
    // A null credential sends as sysadmin. The whole reply becomes the failure text if the status
    // is not "0".
    JsonNode reply = HostFixture.json((credentials == null) ? HostFixture.get(query) : HostFixture.getAs(credentials, query));
    assertEquals("0", local(reply, "StatusCode"), reply.toString());
    return local(reply, "jobId");
  }

  private static JsonNode status(String jobId) throws Exception
  {
    JsonNode reply = HostFixture.json(HostFixture.get("IdcService=GET_STATUS_BACKGROUND_JOB&IsJson=1&jobId=" + jobId));
    assertEquals("0", local(reply, "StatusCode"), reply.toString());
    // dJobStatus is a JSON string inside the reply's locals and is parsed into its own tree.
    return new ObjectMapper().readTree(local(reply, "dJobStatus"));
  }

  private static JsonNode waitForEnd(String jobId) throws Exception
  {
    for (int i = 0; i < 600; i++)
    {
      JsonNode status = status(jobId);
      // Either the completed flag or any state outside READY, PENDING and PROCESSING ends the
      // wait, so FAILED and CANCELED jobs return too. 600 polls at 100 ms allow about a minute
      // before the AssertionError.
      if (status.get("completed").asBoolean() || !status.get("state").asText().matches("READY|PENDING|PROCESSING"))
      {
        return status;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("The job " + jobId + " did not end.");
  }

  /** CHECKIN_UNIVERSAL of a text file, filed in the folder when one is given; the reply's locals. */
  private static JsonNode checkin(String name, String text, String folderGUID) throws Exception
  {
    // fParentGUID is passed even when null, which leaves the file unfiled.
    JsonNode reply = HostFixture.checkin(name, name, text.getBytes(StandardCharsets.UTF_8), "fParentGUID", folderGUID);
    assertEquals("0", local(reply, "StatusCode"), reply.toString());
    return reply.get("LocalData");
  }

  private static String createFolder(String name, String parentGUID) throws Exception
  {
    JsonNode reply = HostFixture.json(HostFixture.get("IdcService=FLD_CREATE_FOLDER&IsJson=1&fFolderName=" + name
      + ((parentGUID == null) ? "" : "&fParentGUID=" + parentGUID)));
    assertEquals("0", local(reply, "StatusCode"), reply.toString());
    return local(reply, "fFolderGUID");
  }

  private static Map<String, String> unzip(byte[] zip) throws Exception
  {
    // A TreeMap sorted by entry name lets the comparison with Map.of ignore archive order.
    // Directory entries read as empty strings.
    Map<String, String> entries = new TreeMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
      {
        entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }
}
