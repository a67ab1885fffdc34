/*
 * Reports a scan that failed for a reason other than a virus being found, keeping the file
 * description and the scanner's reply as separate fields alongside a combined message.
 */
package zendatra.server.virusscanner.client.clamav.exceptions;

import zendatra.server.virusscanner.client.clamav.ClamAVException;

/**
 * Represents an exception thrown on encountering a failure during scanning. Such a failure is not
 * because the scanner returns a response indicating a virus was found. Rather, the failure is due
 * to some other reason such as the file not being available for scanning, etc.
 */
public final class ScanFailureException extends ClamAVException {

    /**
     * The source description of the file that failed scanning.
     */
    private final String m_sourceDescription;

    /**
     * The response string from the scanner indicating scanning failure.
     */
    private final String m_responseString;

    /**
     * Constructs a new {@code ScanFailureException} object with the specified parameters.
     * 
     * @param sourceDescription
     *            the description of the file that failed scanning
     * @param responseString
     *            the response string from the scanner indicating scanning failure
     */
    public ScanFailureException(final String sourceDescription, final String responseString) {
        // The message joins both parts, for example "report.doc" and "Access denied" give
        // "report.doc : Access denied"; with a null description only "Access denied" remains,
        // avoiding a "null : " prefix.
        super(sourceDescription == null ? responseString : sourceDescription + " : " + responseString);
        // Both values are stored unchanged even though the message combines them, so
        // getSourceDescription may return null.
        m_sourceDescription = sourceDescription;
        m_responseString = responseString;
    }

    /**
     * Retrieves the description of the file that failed scanning.
     * 
     * @return the description of the file that failed scanning
     */
    public String getSourceDescription() {
        return m_sourceDescription;
    }

    /**
     * Retrieves the response string from the scanner indicating scanning failure.
     * 
     * @return the response string from the scanner indicating scanning failure
     */
    public String getResponseString() {
        return m_responseString;
    }
}
