/*
 * Starts or reuses clamd on the client's default port, holding that port's lock until the JVM
 * exits. It then runs ClamAVTester.main with stdout redirected to a buffer and restored
 * afterwards. It checks that the output mentions INSTREAM, that the second line reports no virus,
 * and that the zipped test pattern is found with its signature name.
 */
package zendatra.server.virusscanner.client.clamav;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import zendatra.server.virusscanner.Clamd;

public class ClamAVTesterTest
{
  @Test
  public void testerRunsItsCommandsAgainstClamd() throws Exception
  {
    Clamd.start(Integer.toString(ClamAVClient.DEFAULT_CLAMD_LISTEN_PORT));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      ClamAVTester.main(new String[0]);
    }
    finally
    {
      System.setOut(stdout);
    }
    String printed = out.toString();
    assertTrue(printed.contains("INSTREAM"), printed);
    // Searching from just past the first newline tests the start of the second line.
    assertTrue(printed.startsWith("No virus detected", printed.indexOf('\n') + 1), printed);
    assertTrue(printed.contains("eicar test pattern in zip 2 : [Test.EICAR-HDB.UNOFFICIAL]"), printed);
  }
}
