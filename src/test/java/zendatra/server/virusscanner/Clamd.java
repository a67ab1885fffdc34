package zendatra.server.virusscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts clamd through stubs/clamd/start-clamd.sh for this test JVM and stops it when the JVM
 * exits. Returns its port.
 */
public class Clamd
{
  public static int start(String port) throws Exception
  {
    if (port != null && answers(Integer.parseInt(port)))
    {
      return Integer.parseInt(port);
    }
    Path work = Files.createTempDirectory("clamd");
    ProcessBuilder builder = (port == null)
      ? new ProcessBuilder("stubs/clamd/start-clamd.sh", work.toString())
      : new ProcessBuilder("stubs/clamd/start-clamd.sh", work.toString(), port);
    Process process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), "clamd did not start");
    long pid = Long.parseLong(Files.readString(work.resolve("clamd.pid")).trim());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy)));
    return Integer.parseInt(out);
  }

  private static boolean answers(int port)
  {
    try (Socket socket = new Socket())
    {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
