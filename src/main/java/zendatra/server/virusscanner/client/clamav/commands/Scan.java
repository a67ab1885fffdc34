/*
 * Builds a SCAN request that names a path for the server to scan on its own filesystem, in the
 * null-terminated command form. Writing and result parsing come from AbstractScanCommand; this
 * class supplies only the name, format and bytes.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Asks ClamAV to scan some local filesystem object.
 *
 */
public final class Scan extends AbstractScanCommand {
  private final String m_path;
  public static final String CLAM_COMMAND = "SCAN";

  /**
   * @param path Full path to file to scan with ClamAV.
   */
  public Scan(final String path) {
    // The superclass no-argument constructor is used, so no source description is set.
    m_path = path;
  }

  /**
   * @param path Full path to file to scan with ClamAV.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   */
  public Scan(final String path, final String optionalSourceDescription) {
    super(optionalSourceDescription);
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
    // For the path /data/a.txt, the request is the format prefix, then "SCAN /data/a.txt", then
    // the null terminator, encoded as UTF-8.
    final String rawCmd =
        getCommandFormat().prefix + getCommandName() + ' ' + m_path + getCommandFormat().terminator;
    return ByteBuffer.wrap(rawCmd.getBytes(StandardCharsets.UTF_8));
  }
}
