/*
 * Holds one HTTP exchange for DMTranscoderHTTPClient. createConnection sets the URL and
 * connection, processHeader fills the response fields, and closeConnection clears the connection.
 */
package zendatra.videos.transcoder.httpclient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DMTranscoderHTTPClientState {
    /** URL */
    public URL m_URL;

    /** Connection. */
    public HttpURLConnection m_connection;

    /** Content encoding. */
    public String m_contentEncoding;

    /** Content type. */
    public String m_contentType;

    /** Content length. */
    public long m_contentLength;

    /** Date. */
    public long m_date;

    /** Last modified date. */
    public long m_lastModified;

    /** File position. */
    public long m_position;

    /** Is finished. */
    public boolean m_isFinished;

    /**
     * Stays 0 when processHeader could not read the status; in that case m_statusMessage stays
     * null.
     */
    public int m_statusCode;

    public String m_statusMessage;

    public Map headers;

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
