/*
 * The VERSIONCOMMANDS command: clamd answers its version and the commands it supports, as in
 * "ClamAV 1.4.6| COMMANDS: SCAN QUIT RELOAD PING ...". The reply is parsed into the command names.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.exceptions.UnexpectedResponseException;

import java.util.Arrays;
import java.util.Collection;

public final class VersionCommands extends AbstractCommand<Collection<String>> {
  public static final VersionCommands COMMAND = new VersionCommands();
  public static final String CLAM_COMMAND = "VERSIONCOMMANDS";
  private static final String COMMANDS_START = "| COMMANDS:";

  @Override
  public String getCommandName() {
    return CLAM_COMMAND;
  }

  @Override
  protected Format getCommandFormat() {
    return Format.Z_PREFIXED_NULL_TERMINATED;
  }

  @Override
  protected Collection<String> parseResponse(final String responseString) {
    final int start = responseString == null ? -1 : responseString.indexOf(COMMANDS_START);
    if (start < 0) {
      throw new UnexpectedResponseException(getCommandName(), responseString);
    }
    return Arrays.asList(responseString.substring(start + COMMANDS_START.length()).trim().split("\\s+"));
  }
}
