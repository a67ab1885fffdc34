/*
 * Sends PING in the null-terminated form and succeeds only when the reply is exactly "PONG". The
 * single shared COMMAND instance holds no state.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.exceptions.UnexpectedResponseException;

/**
 * Checks that ClamAV responds, expecting "PONG".
 *
 */
public final class Ping extends AbstractCommand<AbstractCommand.Void> {
  public static final Ping COMMAND = new Ping();
  public static final String CLAM_COMMAND = "PING";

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
    // The comparison is exact and null-safe: a null reply, extra text or different case all raise
    // UnexpectedResponseException.
    if (!"PONG".equals(responseString)) {
      throw new UnexpectedResponseException(getCommandName(), responseString);
    }

    return Void.INSTANCE;
  }
}
