/*
 * Reports that the ClamAV daemon recognised a command but does not support it, carrying the
 * command name both in the message and as a field.
 */
package zendatra.server.virusscanner.client.clamav.exceptions;

import zendatra.server.virusscanner.client.clamav.ClamAVException;

/**
 * Represents an exception thrown on encountering a non-supported command. A non-supported command
 * is one that the underlying scanner acknowledges but does not support.
 */
public final class NonSupportedCommandException extends ClamAVException {

    /**
     * The name of the non-supported command that was sent.
     */
    private final String m_commandName;

    /**
     * Constructs a new {@code NonSupportedCommandException} object with the specified parameter.
     * 
     * @param command
     *            the name of the non-supported command
     */
    public NonSupportedCommandException(final String command) {
        // String.format renders a null name as the text "null", so construction never fails on
        // null; the field keeps the raw value so callers can match on it without parsing the
        // message.
        super(String.format("ClamAV daemon does not support the following command: %s", command));
        m_commandName = command;
    }

    /**
     * Retrieves the name of the non-supported command that was sent.
     * 
     * @return the name of the non-supported command
     */
    public String getCommandName() {
        return m_commandName;
    }
}
