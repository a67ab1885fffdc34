/*
 * Defines the clamd VERSION command as one shared, stateless instance that supplies its name,
 * null-terminated wire format and a pass-through reply parser to AbstractCommand.
 */
package zendatra.server.virusscanner.client.clamav.commands;

/**
 * Implementation of the {@code VERSION} command.
 */
public final class Version extends AbstractCommand<String> {

    /**
     * The instance of this command to use (the command is stateless, so we only need one instance).
     */
    public static final Version COMMAND = new Version();

    /**
     * The ClamAV command name.
     */
    public static final String CLAM_COMMAND = "VERSION";

    @Override
    public String getCommandName() {
        return CLAM_COMMAND;
    }

    @Override
    protected Format getCommandFormat() {
        // Apart from the command name, this format choice is the only difference from STATS.
        return Format.Z_PREFIXED_NULL_TERMINATED;
    }

    @Override
    protected String parseResponse(final String responseString) {
        // The response string is passed on unchanged
        return responseString;
    }
}
