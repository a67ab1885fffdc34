/*
 * Sends RELOAD in the null-terminated form, accepts only an exact "RELOADING" reply and logs that
 * reload at debug level. COMMAND is a shared, stateless instance.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.exceptions.UnexpectedResponseException;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;

/**
 * Asks ClamAV to reload virus definition files. Upon success, the response received from the
 * server is "RELOADING".
 *
 */
public final class Reload extends AbstractCommand<AbstractCommand.Void> {
  public static final Reload COMMAND = new Reload();
  public static final String CLAM_COMMAND = "RELOAD";

  @Override
  public String getCommandName() {
    return CLAM_COMMAND;
  }

  @Override
  protected Format getCommandFormat() {
    return Format.Z_PREFIXED_NULL_TERMINATED;
  }

  @Override
  protected Void parseResponse(final String responseString) {
    // Any other reply, including null, raises UnexpectedResponseException before the debug message
    // is logged.
    if (!"RELOADING".equals(responseString)) {
      throw new UnexpectedResponseException(getCommandName(), responseString);
    }

    // Logged only after the reply has been checked.
    VirusScanTraceUtils.logDebug("Virus definition databases reloading.");

    return Void.INSTANCE;
  }
}
