/*
 * Reports that the ClamAV daemon did not recognise a command at all, as opposed to recognising it
 * without supporting it, and keeps the command name for callers.
 */
package zendatra.server.virusscanner.client.clamav.exceptions;

import zendatra.server.virusscanner.client.clamav.ClamAVException;

/**
 * Represents an exception thrown on encountering an unknown command. An unknown command is one
 * that is not supported by the underlying scanner.
 */
public final class UnknownCommandException extends ClamAVException {

    /**
     * The name of the unknown command that was sent.
     */
    private final String m_commandName;

    /**
     * Constructs a new {@code UnknownCommandException} object with the specified parameter.
     * 
     * @param command
     *            the name of the unknown command
     */
    public UnknownCommandException(final String command) {
        // A null name appears as "null" in the message through String.format, while the field
        // stores the raw value.
        super(String.format("ClamAV daemon does not know of the following command: %s", command));
        m_commandName = command;
    }

    /**
     * Retrieves the name of the unknown command that was sent.
     * 
     * @return the name of the unknown command
     */
    public String getCommandName() {
        return m_commandName;
    }
}
