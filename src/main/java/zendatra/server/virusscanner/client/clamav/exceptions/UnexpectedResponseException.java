/*
 * Reports a reply from the ClamAV daemon that did not match what the sent command expects,
 * recording the command name, the raw reply and, for scans, the file description. The shorter
 * constructor delegates to the longer one with no description, and the longer one picks one of two
 * message layouts depending on whether a description is present.
 */
package zendatra.server.virusscanner.client.clamav.exceptions;

import zendatra.server.virusscanner.client.clamav.ClamAVException;

/**
 * Represents an exception thrown on encountering an unexpected response to a command.
 */
public final class UnexpectedResponseException extends ClamAVException {

    /**
     * The name of the command that was sent.
     */
    private final String m_commandName;

    /**
     * The description of the file when scanning failed, if it is applicable.
     */
    private final String m_sourceDescription;

    /**
     * The unexpected response string.
     */
    private final String m_responseString;

    /**
     * Constructs a new {@code UnexpectedResponseException} object with the specified parameters.
     * 
     * @param commandName
     *            the name of the command sent
     * @param responseString
     *            the unexpected response string
     */
    public UnexpectedResponseException(final String commandName, final String responseString) {
        // Passing null for the description selects the shorter message layout in the main
        // constructor.
        this(commandName, null, responseString);
    }

    /**
     * Constructs a new {@code UnexpectedResponseException} object with the specified parameters.
     * 
     * @param commandName
     *            the name of the command sent
     * @param sourceDescription
     *            the description of the file when scanning failed; pass {@code null} if not
     *            applicable
     * @param responseString
     *            the unexpected response string
     */
    public UnexpectedResponseException(final String commandName, final String sourceDescription,
            final String responseString) {
        // With command VERSION and reply X the message is "Unexpected response received from
        // ClamAV daemon for command VERSION: X"; adding description a.txt gives "... for command
        // VERSION [a.txt] : X".
        super(sourceDescription == null
                ? String.format(
                        "Unexpected response received from ClamAV daemon for command %s: %s",
                        commandName, responseString)
                : String.format(
                        "Unexpected response received from ClamAV daemon for command %s [%s] : %s",
                        commandName, sourceDescription, responseString));
        // All three values are kept as given, so the description field is null whenever the
        // two-argument constructor was used.
        m_commandName = commandName;
        m_sourceDescription = sourceDescription;
        m_responseString = responseString;
    }

    /**
     * Retrieves the name of the command that was sent.
     * 
     * @return the name of the command that was sent
     */
    public String getCommandName() {
        return m_commandName;
    }

    /**
     * Retrieves the related response string.
     * 
     * @return the related response string
     */
    public String getResponseString() {
        return m_responseString;
    }

    /**
     * Retrieves the description of the file when scanning failed, if it is applicable.
     * 
     * @return the description of the file when scanning failed, if it is applicable
     */
    public String getSourceDescription() {
        // Returns null when no file description was supplied.
        return m_sourceDescription;
    }
}
