/*
 * Wraps a lower-level failure in talking to the ClamAV daemon, keeping it as the cause under one
 * fixed message.
 */
package zendatra.server.virusscanner.client.clamav.exceptions;

import zendatra.server.virusscanner.client.clamav.ClamAVException;

/**
 * Represents an exception thrown on communication issues with an antivirus scanner.
 */
public final class CommunicationException extends ClamAVException {

    public CommunicationException(final Throwable cause) {
        // The message never varies, so the details of the failure live only in the cause.
        super("Error communicating with ClamAV daemon", cause);
    }
}
