/*
 * Drives bulk download and bulk delete through the REST implementation. Each job starts with a 202
 * and a Location ending in .bulk/<id>, and is polled through getJobStatus until its state leaves
 * READY, PENDING and PROCESSING. Cancelling is checked on a finished job, which gives 404, and on
 * a READY row written straight into the job table, which gives 204.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.body;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;
import static zendatra.rest.RestFixture.upload;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.DataBinder;
import zendatra.data.WorkspaceUtils;

public class WCCBulkRestImplementationTest
{
  /**
   * Each call builds a fresh instance through RestFixture.rest, one per request.
   */
  private static WCCBulkRestImplementation bulk() throws Exception
  {
    return rest(new WCCBulkRestImplementation());
  }

  @Test
  public void bulkDownloadRunsAndServesItsPackage() throws Exception
  {
    String name = upload("Bundled", "bundled words");
    Response started = bulk().initBulkDownload("{\"itemIds\":\"dDocName:" + name + "\"}");
    assertEquals(202, started.getStatus());
    // The job id is whatever follows the last /.bulk/ in the Location.
    String jobId = started.getLocation().toString().replaceAll(".*/\\.bulk/", "");
    assertEquals("COMPLETED", waitForEnd(jobId).get("state").asText());

    // body gives one char per byte in ISO-8859-1, so encoding back with the same charset restores
    // the exact zip bytes.
    String zip = body(bulk().getBulkDownloadPackage(params("dJobID", jobId)));
    ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.getBytes(StandardCharsets.ISO_8859_1)));
    assertEquals("note.txt", entries.getNextEntry().getName());
    // A completed job can no longer be cancelled and answers 404.
    assertEquals(404, bulk().cancelJob(jobId).getStatus());
    // A request without itemIds is rejected with 400.
    assertEquals(400, bulk().initBulkDownload("{\"somethingElse\":1}").getStatus());
  }

  @Test
  public void bulkDeleteRemovesTheItemsAndAQueuedJobCanBeCanceled() throws Exception
  {
    String name = upload("Unwanted", "u");
    Response started = bulk().initBulkDelete("{\"itemIds\":\"dDocName:" + name + "\"}");
    assertEquals("COMPLETED", waitForEnd(started.getLocation().toString().replaceAll(".*/\\.bulk/", ""))
      .get("state").asText());
    assertEquals(404, rest(new WCCFilesRestImplementation()).getDocInfo(name, null, null, params()).getStatus());

    DataBinder row = new DataBinder();
    // Writes a BULK_FILE_DELETE job in READY state through the IBackgroundJob query, so cancel
    // finds a job that has not started yet.
    for (String[] pair : new String[][] { { "dJobID", "QUEUED1" }, { "dJobOwnerID", "sysadmin" }, { "dJobData", "{}" },
      { "dJobType", "BULK_FILE_DELETE" }, { "dJobStatus", "{\"state\":\"READY\"}" }, { "dJobState", "READY" } })
    {
      row.putLocal(pair[0], pair[1]);
    }
    WorkspaceUtils.getWorkspace("system").execute("IBackgroundJob", row);
    assertEquals(204, bulk().cancelJob("QUEUED1").getStatus());
    assertEquals("CANCELED", json(bulk().getJobStatus("QUEUED1")).get("state").asText());
  }

  /**
   * Polls up to 600 times at 100 ms, about 60 s, and returns the first status whose state is not
   * READY, PENDING or PROCESSING; otherwise it fails the test.
   */
  private static JsonNode waitForEnd(String jobId) throws Exception
  {
    for (int i = 0; i < 600; i++)
    {
      JsonNode status = json(bulk().getJobStatus(jobId));
      if (!status.get("state").asText().matches("READY|PENDING|PROCESSING"))
      {
        return status;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("job " + jobId + " did not end");
  }
}
