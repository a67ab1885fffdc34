package zendatra.videos.transcoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import transcoder.TranscoderStandIn;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;
import zendatra.videos.transcoder.background.DMTranscoderBackgroundTask;
import zendatra.videos.transcoder.background.DMTranscoderTaskManager;

/**
 * The transcoder component against the transcoder stand-in (ffmpeg): the monitor looks every
 * second, the purge runs every second.
 */
public class DMTranscoderTest
{
  private static byte[] s_video;
  private static String s_server;

  @BeforeAll
  public static void start() throws Exception
  {
    Path clip = Files.createTempDirectory("video").resolve("clip.mp4");
    Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
      "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", clip.toString()).inheritIO().start();
    assertEquals(0, ffmpeg.waitFor());
    s_video = Files.readAllBytes(clip);
    TranscoderStandIn server = TranscoderStandIn.start(0,
      HostFixture.data().resolve("temp/dm-transcoder-shared-storage-root").toFile());
    s_server = "http://127.0.0.1:" + server.getPort() + "/";
    HostFixture.configure("DMTranscodeServer=" + s_server
      + "\nDMTranscoderStatusMonitorIntervalSeconds=1\nDMTranscoderDBMonitorIntervalSeconds=1");
    HostFixture.url();
  }

  @Test
  public void startUpRunsTheTimersTheLockManagerAndThePool() throws Exception
  {
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DMTranscoderStatusMonitor")));
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DMTranscoderDBMonitor")));
    assertTrue(DMTranscoderLockManager.fetchDMTranscoderEntryLock("0"));
    assertTrue(DMTranscoderLockManager.isDMTranscoderEntryLocked("0"));
    DMTranscoderLockManager.releaseDMTranscoderEntryLock("0");
    assertFalse(DMTranscoderLockManager.isDMTranscoderEntryLocked("0"));

    CompletableFuture<String> thread = new CompletableFuture<>();
    DMTranscoderTaskManager.submitTask(new DMTranscoderBackgroundTask("0", "clip", "mp4")
    {
      public int doTranscoderAction()
      {
        thread.complete(Thread.currentThread().getName());
        return 0;
      }
    });
    assertTrue(thread.get(10, TimeUnit.SECONDS).startsWith("DMTranscoderThread-"));
  }

  @Test
  public void checkInOfAVideoRecordsACreatedRow() throws Exception
  {
    String dID = checkin("clip", "clip.mp4", s_video);
    assertEquals("CREATED", status(dID));
    assertEquals("clip.mp4", workspace().createResultSetSQL(
      "SELECT dFileName FROM TranscodedVideos WHERE dID = ?", dID).getStringValue(0));
    assertEquals(null, status(checkin("notes", "notes.txt", "plain text".getBytes())));
  }

  @Test
  public void monitorAndTaskStoreTheThumbnailAndAttachTheRenditions() throws Exception
  {
    String dID = checkin("holiday.2026", "clip.mp4", s_video);
    waitFor(() -> "COMPLETED".equals(status(dID)));

    JsonNode info = HostFixture.json(HostFixture.get("IdcService=DOC_INFO&IsJson=1&dID=" + dID)).at("/ResultSets/DOC_INFO");
    assertEquals("T", HostFixture.value(info, "dRendition1", 0));
    HttpResponse<byte[]> reply = HostFixture.get("IdcService=GET_FILE&RenditionId=rendition:T&dID=" + dID);
    byte[] thumbnail = reply.body();
    assertEquals(0xD8FF, (thumbnail[0] & 0xFF) | (thumbnail[1] & 0xFF) << 8, "a JPEG");
    assertEquals("image/jpeg", reply.headers().firstValue("Content-Type").get());
    assertTrue(reply.headers().firstValue("Content-Disposition").get().endsWith(".jpg\""));

    JsonNode player = HostFixture.json(HostFixture.get(
      "IdcService=GET_DMTRANSCODER_VIDEO_PLAYER&IsJson=1&dDocTitle=holiday.2026")).get("LocalData");
    for (String size : new String[] { "small", "medium", "large" })
    {
      byte[] video = HostFixture.get("IdcService=GET_FILE&dWebExtension=mp4&dID=" + dID
        + "&RenditionId=rendition:" + player.get(size + "Rendition").asText()).body();
      assertEquals("ftyp", new String(video, 4, 4), size + " rendition is an mp4");
    }
    assertFalse(Files.exists(HostFixture.data().resolve("temp/dm-transcoder-shared-storage-root/" + dID)));
  }

  @Test
  public void theTaskFailsAndReleasesItsLockWhenTheTranscoderIsDown() throws Exception
  {
    int closed;
    try (ServerSocket socket = new ServerSocket(0))
    {
      closed = socket.getLocalPort();
    }
    SharedObjects.putEnvironmentValue("DMTranscodeServer", "http://127.0.0.1:" + closed + "/");
    try
    {
      String dID = checkin("down", "clip.mp4", s_video);
      waitFor(() -> "FAILED".equals(status(dID)));
      waitFor(() -> !DMTranscoderLockManager.isDMTranscoderEntryLocked(dID));
      assertFalse(Files.exists(HostFixture.data().resolve("temp/dm-transcoder-shared-storage-root/" + dID)));
    }
    finally
    {
      SharedObjects.putEnvironmentValue("DMTranscodeServer", s_server);
    }
  }

  @Test
  public void purgeRemovesCompletedRowsAfterSevenDays() throws Exception
  {
    String insert = "INSERT INTO TranscodedVideos VALUES (?, 'old.mp4', ?, DATEADD(DAY, -CAST(? AS INT), CURRENT_TIMESTAMP(0)))";
    workspace().executeSQL(insert, "900001", "COMPLETED", "8");
    workspace().executeSQL(insert, "900002", "COMPLETED", "6");
    workspace().executeSQL(insert, "900003", "FAILED", "8");
    waitFor(() -> status("900001") == null);
    assertEquals("COMPLETED", status("900002"));
    assertEquals("FAILED", status("900003"));
  }

  @Test
  public void videoPlayerNamesTheRenditionsOfATitle() throws Exception
  {
    JsonNode player = HostFixture.json(HostFixture.get(
      "IdcService=GET_DMTRANSCODER_VIDEO_PLAYER&IsJson=1&dDocTitle=clip")).get("LocalData");
    assertEquals("0", player.get("StatusCode").asText());
    assertEquals("small-clip", player.get("smallRendition").asText());
    assertEquals("medium-clip", player.get("mediumRendition").asText());
    assertEquals("large-clip", player.get("largeRendition").asText());
  }

  private static String checkin(String title, String fileName, byte[] file) throws Exception
  {
    JsonNode reply = HostFixture.checkin(title, fileName, file);
    assertEquals("0", reply.at("/LocalData/StatusCode").asText(), reply.toString());
    return reply.at("/LocalData/dID").asText();
  }

  /** The row's dStatus, through the component's own query; null when there is no row. */
  private static String status(String dID)
  {
    try
    {
      return DMTranscoderUtils.getStatusInfoByDID(workspace(), dID).get("dStatus");
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static Workspace workspace()
  {
    return WorkspaceUtils.getWorkspace("system");
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(200))
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }
}
