/*
 * Builds a CONTSCAN request that names a path for the server to scan on its own filesystem; unlike
 * SCAN, clamd goes on scanning after a virus is found. Writing and result parsing come from
 * AbstractScanCommand.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class ContScan extends AbstractScanCommand {
  private final String m_path;
  public static final String CLAM_COMMAND = "CONTSCAN";

  public ContScan(final String path) {
    m_path = path;
  }

  @Override
  public String getCommandName() {
    return CLAM_COMMAND;
  }

  @Override
  protected Format getCommandFormat() {
    return Format.Z_PREFIXED_NULL_TERMINATED;
  }

  @Override
  protected ByteBuffer getCommandData() {
    return ByteBuffer.wrap((getCommandFormat().prefix + CLAM_COMMAND + ' ' + m_path
        + getCommandFormat().terminator).getBytes(StandardCharsets.UTF_8));
  }
}
