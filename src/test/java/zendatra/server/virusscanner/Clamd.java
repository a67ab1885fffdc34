/*
 * Provides a clamd port to tests, either by running the start script or by reusing a daemon
 * already answering on a fixed port. With a fixed port, an exclusive lock on a temp file named
 * after that port is taken first and kept in s_portLock, so only one JVM at a time uses it. If
 * something already answers there, that port is returned without starting anything. Otherwise the
 * script runs with a new work folder, prints the port on stdout and leaves clamd.pid there, and a
 * shutdown hook stops that pid.
 */
package zendatra.server.virusscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/**
 * Starts clamd through stubs/clamd/start-clamd.sh for this test JVM and stops it when the JVM
 * exits. Returns its port. A fixed port is held (a file lock) by one test JVM on the machine at a
 * time.
 */
public class Clamd
{
  /**
   * Kept open for the life of the JVM; the lock lasts only while this channel stays open.
   */
  private static FileChannel s_portLock;

  public static int start(String port) throws Exception
  {
    if (port != null)
    {
      s_portLock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "clamd-" + port + ".lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // Blocks while another process holds the lock on the same file.
      s_portLock.lock();
      if (answers(Integer.parseInt(port)))
      {
        return Integer.parseInt(port);
      }
    }
    Path work = Files.createTempDirectory("clamd");
    ProcessBuilder builder = (port == null)
      ? new ProcessBuilder("stubs/clamd/start-clamd.sh", work.toString())
      : new ProcessBuilder("stubs/clamd/start-clamd.sh", work.toString(), port);
    Process process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Reads stdout until the script closes it, so the script must finish or detach clamd; the
    // trimmed text is parsed as the port on return.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), "clamd did not start");
    long pid = Long.parseLong(Files.readString(work.resolve("clamd.pid")).trim());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(clamd ->
    {
      clamd.destroy();
      // Waits at most 10 seconds for clamd to exit, then lets the hook end anyway.
      clamd.onExit().completeOnTimeout(clamd, 10, TimeUnit.SECONDS).join();
    })));
    return Integer.parseInt(out);
  }

  private static boolean answers(int port)
  {
    try (Socket socket = new Socket())
    {
      // Any connect failure within the 1000 ms timeout counts as nothing listening.
      socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
