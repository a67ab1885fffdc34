/*
 * Proves that stored data survives a stop and a fresh start of the program. The test writes a
 * config with port 0 for both the HTTP and cluster ports, starts the program, and stores two
 * items, a group and a 20-shard index. It then stops the process and starts it again. After the
 * restart it reads both files back, looks for the group, checks that cluster health is not red,
 * and checks that a new check-in continues the revision id sequence. Each start() parses the new
 * ports from the log and repoints HostFixture and s_cluster, so requests must follow the start
 * they target.
 */
package zendatra.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The start as its user runs it, in a process of its own, stopped the way the program stops
 * (SIGTERM, so its shutdown runs) and started again on the same data folder.
 */
public class RestartTest
{
  /**
   * The first run of non-space characters after "Serving " in the log is taken as the HTTP
   * address.
   */
  private static final Pattern SERVING = Pattern.compile("Serving (\\S+)");
  private static final Pattern CLUSTER = Pattern.compile("Elasticsearch API on (\\S+)");
  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  /**
   * Base URL of the cluster API of the process started last; each start() overwrites it because
   * port 0 yields a new port every run.
   */
  private static String s_cluster;

  @Test
  public void storedItemsFilesGroupsAndIndicesOutliveARestart() throws Exception
  {
    // Port 0 leaves the choice of free ports to the operating system, which is why start() has to
    // read them back from the log.
    Files.writeString(HostFixture.data().resolve("config.cfg"), "Users=sysadmin:idc\nHttpPort=0\nOpenSearchPort=0\n");
    Process host = start();
    String first = HostFixture.local(HostFixture.checkin("First", "first.txt", "first text".getBytes(UTF_8)), "dDocName");
    JsonNode second = HostFixture.checkin("Second", "second.txt", "second text".getBytes(UTF_8));
    HostFixture.get("IdcService=ADD_GROUP&dGroupName=Projects&dDescription=Projects&dPrivilege=15");
    cluster(HttpRequest.newBuilder(URI.create(s_cluster + "/probe")).header("Content-Type", "application/json")
      .PUT(HttpRequest.BodyPublishers.ofString("{\"settings\":{\"number_of_shards\":20}}")));
    // Waiting for the exit keeps the second process from starting while the first still holds the
    // data folder.
    host.destroy();
    host.waitFor();

    host = start();
    try
    {
      String health = cluster(HttpRequest.newBuilder(URI.create(s_cluster + "/_cluster/health")));
      assertNotEquals("red", new ObjectMapper().readTree(health).path("status").asText(), health);
      assertEquals("first text", new String(HostFixture.get("IdcService=GET_FILE&dDocName=" + first).body(), UTF_8));
      assertEquals("second text", new String(HostFixture.get("IdcService=GET_FILE&dDocName="
        + HostFixture.local(second, "dDocName")).body(), UTF_8));
      JsonNode groups = HostFixture.json(HostFixture.get("IdcService=GET_USER_PERMISSIONS&IsJson=1"))
        .at("/ResultSets/SecurityGroups");
      assertTrue(groups.toString().contains("\"Projects\""), groups.toString());
      JsonNode third = HostFixture.checkin("Third", "third.txt", "third text".getBytes(UTF_8));
      // With second at dID n, third must be n + 1, so the id counter was persisted rather than
      // reset or advanced.
      assertEquals(Integer.parseInt(HostFixture.local(second, "dID")) + 1,
        Integer.parseInt(HostFixture.local(third, "dID")));
    }
    finally
    {
      // Stops the second process even when an assertion above fails, so no JVM outlives the test.
      host.destroy();
      host.waitFor();
    }
  }

  /** Starts the program on the data folder and waits until it serves; the requests go to it. */
  private static Process start() throws Exception
  {
    Path log = Files.createTempFile(HostFixture.data(), "start", ".log");
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), StandInHost.class.getName(), HostFixture.data().toString())
      .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    String text = "";
    // Polls every 100 ms up to 1200 times (two minutes), stopping early if the process dies or
    // "Serving " appears; text keeps the last log read.
    for (int i = 0; i < 1200 && host.isAlive() && !(text = Files.readString(log)).contains("Serving "); i++)
    {
      Thread.sleep(100);
    }
    Matcher serving = SERVING.matcher(text);
    Matcher cluster = CLUSTER.matcher(text);
    // On a crash or timeout both patterns may be missing; the log text becomes the failure
    // message.
    assertTrue(serving.find() && cluster.find(), text);
    HostFixture.attach(serving.group(1));
    s_cluster = "http://" + cluster.group(1);
    return host;
  }

  private static String cluster(HttpRequest.Builder request) throws Exception
  {
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
  }
}
