/*
 * Defines the clamd STATS command as one shared, stateless instance that supplies its name, wire
 * format and reply handling through methods overridden from AbstractCommand.
 */
package zendatra.server.virusscanner.client.clamav.commands;

/**
 * Implementation of the {@code STATS} command.
 */
public final class Stats extends AbstractCommand<String> {

    /**
     * The instance of this command to use (the command is stateless, so we only need one instance).
     */
    public static final Stats COMMAND = new Stats();

    /**
     * The ClamAV command name.
     */
    public static final String CLAM_COMMAND = "STATS";

    @Override
    public String getCommandName() {
        return CLAM_COMMAND;
    }

    @Override
    protected Format getCommandFormat() {
        // Newline-terminated framing is chosen here, whereas VERSION uses the null-terminated
        // format.
        return Format.N_PREFIXED_NEWLINE_TERMINATED;
    }

    @Override
    protected String parseResponse(final String responseString) {
        // The response string is passed on unchanged
        return responseString;
    }
}
