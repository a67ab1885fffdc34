/*
 * Seeds the system database before the host starts. It adds two recoverable jobs for node1 under
 * an earlier execution id: one PENDING with no start time, one PROCESSING with a start time. It
 * then starts the host as node1 with RecoverOnRestart and polls the job status service until each
 * job reaches the expected state.
 */
package zendatra.backgroundjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.HostFixture;

public class BackgroundJobRecoveryTest
{
  /**
   * An earlier run on this node left a recoverable job claimed but not started and another one
   * started: the start puts the first back to READY and fails the second.
   */
  @Test
  public void startRequeuesUnstartedAndFailsStartedJobsOfAnEarlierRun() throws Exception
  {
    Workspace ws = new Workspace("jdbc:h2:file:" + HostFixture.data().resolve("db/system")
      + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    DataBinder def = new DataBinder();
    def.receive(new BufferedReader(new InputStreamReader(getClass().getClassLoader()
      .getResourceAsStream("components/BackgroundJobs/BackgroundJobs.hda"), StandardCharsets.UTF_8)));
    ResultSet tables = def.getResultSet("Tables");
    // The column list comes from the Tables result set in the component's own definition, so the
    // table has the component's schema.
    ws.executeSQL("CREATE TABLE BackgroundJobs (" + tables.getStringValueByName("columns") + ")");
    String insert = "INSERT INTO BackgroundJobs (dJobID, dJobOwnerID, dJobType, dJobData, dJobStatus, dJobState,"
      + " dJobStartTime, dJobExecutionNode, dJobExecutionId) VALUES (?, 'sysadmin', 'RECOVERABLE_DELETE', '{}', '{}', ?, ?,"
      + " 'node1', 'earlier-run')";
    ws.executeSQL(insert, "CLAIMEDJOB", "PENDING", null);
    ws.executeSQL(insert, "STARTEDJOB", "PROCESSING", "2026-12-16 09:00:00");
    // The connection is released before configure starts the host on the same H2 file.
    ws.releaseConnection();

    // IDC_Id matches dJobExecutionNode, so these rows count as this node's. The 600000 ms poller
    // sleep keeps the requeued job from being run again during the checks.
    HostFixture.configure("Components=PrettyJson,BackgroundJobs,RecoverOnRestart\nIDC_Id=node1\nBackgroundPollerSleepinMS=600000");
    JsonNode started = waitForState("STARTEDJOB", "FAILED");
    assertEquals("EXECUTION_INTERRUPTED", started.at("/values/failureReason").asText());
    waitForState("CLAIMEDJOB", "READY");
  }

  private static JsonNode waitForState(String jobId, String state) throws Exception
  {
    JsonNode status = null;
    // Polls up to 600 times at 100 ms, about a minute. dJobStatus is itself a JSON string and is
    // parsed separately; "{}" stands in when it is absent, so the state lookups give empty text.
    for (int i = 0; i < 600 && (status == null || !state.equals(status.path("state").asText())); i++)
    {
      Thread.sleep(100);
      JsonNode reply = HostFixture.json(HostFixture.get("IdcService=GET_STATUS_BACKGROUND_JOB&IsJson=1&jobId=" + jobId));
      status = new ObjectMapper().readTree(reply.at("/LocalData/dJobStatus").asText("{}"));
    }
    assertEquals(state, status.path("state").asText());
    return status;
  }
}
