/*
 * Base of the scan commands (SCAN, CONTSCAN, MULTISCAN, INSTREAM). It carries an optional source
 * description for results and logs, and parses clamd's scan replies: one line per item,
 * "<item>: OK", "<item>: <signature> FOUND" or "<item>: <reason> ERROR". Found signatures are
 * gathered per item ("stream" for INSTREAM) into a VirusDetected result.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.ClamAVResult;
import zendatra.server.virusscanner.client.clamav.exceptions.ScanFailureException;
import zendatra.server.virusscanner.client.clamav.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractScanCommand extends AbstractCommand<ClamAVResult> {
  /**
   * Null when built without one; it is passed on to the VirusDetected result and to every
   * exception parseResponse raises.
   */
  private final String m_optionalSourceDescription;

  protected AbstractScanCommand() {
    this(null);
  }

  protected AbstractScanCommand(String optionalSourceDescription) {
    m_optionalSourceDescription = optionalSourceDescription;
  }

  public String getOptionalSourceDescription() {
    return m_optionalSourceDescription;
  }

  protected ClamAVResult readResponse(SocketChannel socketChannel) throws IOException {
    return readResponse(socketChannel, false);
  }

  /**
   * With the flag set, a read error after part of the reply has arrived is logged and that part is
   * parsed instead of failing the scan.
   */
  protected ClamAVResult readResponse(SocketChannel socketChannel,
    boolean logAndConsumeConnectionResetIfDataRead) throws IOException {
    return parseResponse(readResponseString(socketChannel, logAndConsumeConnectionResetIfDataRead));
  }

  @Override
  protected ClamAVResult parseResponse(String responseString) {
    // A reply with no bytes is unexpected, not a clean scan.
    if (responseString == null) {
      throw new UnexpectedResponseException(getCommandName(), m_optionalSourceDescription, null);
    }
    Map<String, List<String>> foundViruses = new LinkedHashMap<String, List<String>>();
    for (String line : responseString.split("\n")) {
      line = line.trim();
      // Blank lines and clean items are skipped, so a reply of only OK lines gives
      // ClamAVResult.OK.
      if (line.isEmpty() || line.endsWith(": OK")) {
        continue;
      }
      // The last ": " splits the item from its result; "stream: Eicar FOUND" gives itemEnd 6, item
      // "stream" and the signature from index 8 up to the length minus 6.
      int itemEnd = line.lastIndexOf(": ");
      // Any ERROR line fails the whole scan with the full reply, even when other lines found
      // viruses, and it is tested before FOUND so an error is never reported as unexpected.
      if (line.endsWith(" ERROR")) {
        throw new ScanFailureException(m_optionalSourceDescription, responseString);
      }
      if (!line.endsWith(" FOUND") || itemEnd < 0) {
        throw new UnexpectedResponseException(getCommandName(), m_optionalSourceDescription, responseString);
      }
      String item = line.substring(0, itemEnd);
      String signature = line.substring(itemEnd + 2, line.length() - " FOUND".length());
      // Several signatures on one item are gathered into one list, with items kept in reply order.
      foundViruses.computeIfAbsent(item, k -> new ArrayList<String>()).add(signature);
    }
    if (foundViruses.isEmpty()) {
      return ClamAVResult.OK.INSTANCE;
    }
    return new ClamAVResult.VirusDetected(m_optionalSourceDescription, foundViruses);
  }
}
