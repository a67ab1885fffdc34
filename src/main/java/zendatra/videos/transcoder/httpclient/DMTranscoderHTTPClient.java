/*
 * Small JSON-over-HTTP client built on HttpURLConnection, with an optional proxy and timeouts.
 * createConnection opens and configures a connection and wraps it in a
 * DMTranscoderHTTPClientState. createRequest builds on that by setting the method and JSON
 * headers, connecting, and reading the response header into the same state. The state is then
 * passed to the response helpers here and ends with closeConnection, after which it holds no
 * connection. Verbose tracing logs request and response details and masks any Authorization
 * header.
 */
package zendatra.videos.transcoder.httpclient;

import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class DMTranscoderHTTPClient {

    /**
     * Buffer of 1 << 20 bytes, that is 1048576 bytes, allocated with every client.
     */
    public byte[] m_buffer = new byte[1 << 20];
    protected Proxy m_proxy;
    public int m_connectTimeout;
    public int m_readTimeout;

    public DMTranscoderHTTPClient() {
        // The default connect timeout is 10000 ms, or 10 seconds; a read timeout of 0 means reads
        // wait with no limit.
        m_connectTimeout = 10000;
        m_readTimeout = 0;
    }

    public DMTranscoderHTTPClient(int connectTimeout, int readTimeout) {
        m_connectTimeout = connectTimeout;
        m_readTimeout = readTimeout;
    }

    public DMTranscoderHTTPClient(Proxy proxy) {
        m_proxy = proxy;
        m_connectTimeout = 10000;
        m_readTimeout = 0;
    }

    public DMTranscoderHTTPClient(Proxy proxy, int connectTimeout, int readTimeout) {
        m_proxy = proxy;
        m_connectTimeout = connectTimeout;
        m_readTimeout = readTimeout;
    }

    /**
     * Callers pass a method such as GET or POST. setRequestMethod rejects names HttpURLConnection
     * doesn't support with a ProtocolException, which is an IOException.
     */
    public DMTranscoderHTTPClientState createRequest(String URLString, Map<String, String> headers, String method)
            throws IOException {
        DMTranscoderHTTPClientState state = createConnection(URLString, headers);
        HttpURLConnection conn = state.m_connection;

        conn.setRequestMethod(method);

        // Caller headers were added earlier in createConnection, and setRequestProperty replaces
        // existing values, so Accept and Content-Type always end up as application/json.
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        conn.setDoInput(true);

        IdcStringBuilder msg = new IdcStringBuilder();
        if (SystemUtils.m_verbose) {
            msg.append(" Request method = " + conn.getRequestMethod());
            msg.append("\n Do input = " + conn.getDoInput());
            msg.append("\n Do output = " + conn.getDoOutput());
            Report.trace("wccvideotranscoder", msg.toString(), null);
        }

        conn.connect();

        // Reading the header fields makes the connection send the request and wait for the
        // response, so the returned state already carries the status code and headers.
        processHeader(state);

        return state;
    }

    public DMTranscoderHTTPClientState createConnection(String URLString, Map<String, String> headers)
            throws IOException {
        DMTranscoderHTTPClientState state = new DMTranscoderHTTPClientState();
        URL url = state.m_URL = new URL(URLString);
        // With no proxy set, the connection follows the JVM's default proxy selection; otherwise
        // every request goes through m_proxy.
        URLConnection connection = m_proxy == null ? url.openConnection() : url.openConnection(m_proxy);
        // A URL with another scheme, such as file:, yields a non-HTTP connection and is rejected
        // here before any header is set.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not an HTTP connection: " + URLString);
        }

        HttpURLConnection conn = state.m_connection = (HttpURLConnection) connection;
        IdcStringBuilder msg = new IdcStringBuilder();
        if (SystemUtils.m_verbose) {
            msg.append("\nUrl = " + conn.getURL());
        }

        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                conn.addRequestProperty(key, value);
                if (SystemUtils.m_verbose) {
                    msg.append("Request header");
                    if (key.equalsIgnoreCase("Authorization"))
                        msg.append("\n" + key + " = *********");
                    else
                        msg.append("\n" + key + " = " + value);
                }
            }
        }
        conn.setAllowUserInteraction(false);

        conn.setConnectTimeout(m_connectTimeout);
        conn.setReadTimeout(m_readTimeout);
        conn.setUseCaches(true);

        if (SystemUtils.m_verbose) {
            msg.append("\nUser interaction = " + conn.getAllowUserInteraction());
            msg.append("\nConnection timeout = " + conn.getConnectTimeout());
            msg.append("\nRead timeout = " + conn.getReadTimeout());
            msg.append("\nUse caches = " + conn.getUseCaches());
            Report.trace("wccvideotranscoder", msg.toString(), null);
        }

        return state;
    }

    public void processHeader(DMTranscoderHTTPClientState state) {
        HttpURLConnection conn = state.m_connection;

        // In this map the status line appears under a null key, and every other key is a header
        // name.
        state.headers = conn.getHeaderFields();

        state.m_contentEncoding = conn.getContentEncoding();
        state.m_contentType = conn.getContentType();
        state.m_contentLength = conn.getContentLength();
        state.m_date = conn.getDate();
        state.m_lastModified = conn.getLastModified();
        try {
            // If reading the status fails, the error is only traced, which leaves m_statusCode at
            // 0 and m_statusMessage null in the state.
            state.m_statusCode = conn.getResponseCode();
            state.m_statusMessage = conn.getResponseMessage();
        } catch (Exception e) {
            Report.trace("videoplus", "No status message", null);
        }

        IdcStringBuilder msg = new IdcStringBuilder();
        if (SystemUtils.m_verbose) {
            msg.append("Response header: ");
            msg.append("\n Url = " + conn.getURL());
            msg.append("\n Content encoding = " + state.m_contentEncoding);
            msg.append("\n Content type = " + state.m_contentType);
            msg.append("\n Content length = " + state.m_contentLength);
            msg.append("\n Date = " + state.m_date);
            msg.append("\n Last modified date = " + state.m_lastModified);
            Report.trace("wccvideotranscoder", msg.toString(), null);
        }

    }

    public boolean isValidResponse(DMTranscoderHTTPClientState state) throws IOException {
        int response = getResponseCode(state);
        // Any 2xx code counts as valid: 200 and 204 return true, while 302 or 404 return false.
        if (response >= 200 && response <= 299)
            return true;
        else
            return false;
    }

    public int getResponseCode(DMTranscoderHTTPClientState state) throws IOException {
        HttpURLConnection conn = state.m_connection;
        return conn.getResponseCode();
    }

    /**
     * For a 404 with the message Not Found, this throws an IOException with the text 404 Not
     * Found; a 2xx code returns quietly.
     */
    public void checkResponseThrowException(DMTranscoderHTTPClientState state) throws IOException {
        HttpURLConnection conn = state.m_connection;
        int response = conn.getResponseCode();
        if (response < 200 || response > 299) {
            createAndThrowException(response, conn.getResponseMessage());
        }
    }

    public void createAndThrowException(int response, String message) throws IOException {
        IdcStringBuilder builder = new IdcStringBuilder(Integer.toString(response));
        builder.append(' ');
        builder.append(message);
        throw new IOException(builder.toString());
    }

    public OutputStream getResponseOutputStream(DMTranscoderHTTPClientState state) throws IOException {
        return state.m_connection.getOutputStream();
    }

    public String getInputStreamResponse(DMTranscoderHTTPClientState state) throws IOException {
        // Only the first line of the body is returned, text after the first line break is dropped,
        // and an empty body gives null. For 4xx and 5xx responses, getInputStream throws an
        // IOException instead.
        BufferedReader in = new BufferedReader(new InputStreamReader(state.m_connection.getInputStream()));
        try {
            return in.readLine();
        } finally {
            in.close();
        }
    }

    /**
     * This must be the last call on a state, because m_connection is set to null and the other
     * methods here dereference it.
     */
    public void closeConnection(DMTranscoderHTTPClientState state) {
        state.m_connection.disconnect();
        state.m_connection = null;
    }

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
