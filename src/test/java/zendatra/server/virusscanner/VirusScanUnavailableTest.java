/*
 * Turns scanning on with a port that nothing listens on, then expects a check-in to still succeed
 * with flag 8, which marks a later scan.
 */
package zendatra.server.virusscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;

/** Scanning on, with no clamd listening on its port. */
public class VirusScanUnavailableTest
{
  @BeforeAll
  public static void configure() throws Exception
  {
    // Binding port 0 yields a free port, and it is released when the try block closes the socket,
    // so clamd connections to it fail.
    try (ServerSocket socket = new ServerSocket(0))
    {
      HostFixture.configure("AntiVirusEnabled=true\nAntiVirusPort=" + socket.getLocalPort());
    }
  }

  @Test
  public void checkInWithClamdDownIsMarkedForALaterScan() throws Exception
  {
    assertEquals("8", HostFixture.local(VirusScanTest.checkin("clean.txt", VirusScanTest.CLEAN), "dScanFlags"));
  }
}
