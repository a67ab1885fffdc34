/*
 * Builds a MULTISCAN request that names a path, sent in the newline-terminated command form, for
 * the server to scan on its own filesystem. Writing and result parsing come from
 * AbstractScanCommand; this class supplies only the command name, format and bytes.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Asks ClamAV to scan a local filesystem path with the MULTISCAN command.
 *
 */
public final class MultiScan extends AbstractScanCommand {
  private final String m_path;
  public static final String CLAM_COMMAND = "MULTISCAN";

  /**
   * @param path Full path to file to scan with ClamAV.
   */
  public MultiScan(final String path) {
    // The superclass no-argument constructor is used, so this command has no source description.
    m_path = path;
  }

  /**
   * @param path Full path to file to scan with ClamAV.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   */
  public MultiScan(final String path, final String optionalSourceDescription) {
    super(optionalSourceDescription);
    m_path = path;
  }

  @Override
  public String getCommandName() {
    return CLAM_COMMAND;
  }

  @Override
  protected Format getCommandFormat() {
    return Format.N_PREFIXED_NEWLINE_TERMINATED;
  }

  @Override
  protected ByteBuffer getCommandData() {
    // For the path /data/a.txt, the request is the format prefix, then "MULTISCAN /data/a.txt",
    // then the newline terminator, encoded as UTF-8.
    final String rawCmd =
        getCommandFormat().prefix + getCommandName() + ' ' + m_path + getCommandFormat().terminator;
    return ByteBuffer.wrap(rawCmd.getBytes(StandardCharsets.UTF_8));
  }
}
