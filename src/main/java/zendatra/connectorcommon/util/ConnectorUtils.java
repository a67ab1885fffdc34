/*
 * Static helpers for the connector's JAX-RS layer. Custom client fields travel as HTTP headers
 * named by prefixing the field id with X-CEC-, and the header readers map field ids to those names
 * before looking up the first value. Other helpers check for blank strings, turn repository paths
 * into names, build proxies and URL or download headers, and log request headers with password
 * values masked. Failures are reported as WebApplicationException responses whose text comes from
 * ResourceBundleUtil's default bundle; before that bundle is initialised, the message key itself
 * serves as the pattern.
 */
package zendatra.connectorcommon.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Common utility methods.
 *
 */
public final class ConnectorUtils {
	private final static Logger sLogger = Logger
			.getLogger(ConnectorUtils.class.getName());
	/**
	 * Every custom field header starts with this prefix; for example, field id Hostname travels as
	 * header X-CEC-Hostname.
	 */
	public final static String CUSTOM_FIELD_HTTP_HEADER_PREFIX = "X-CEC-";
	public final static String CUSTOM_HEADER_COPY_BACK_ALLOWED = CUSTOM_FIELD_HTTP_HEADER_PREFIX
			+ "CopyBackAllowed";
	public final static String OAUTH_NOT_AUTHORIZED = "OAUTH_NOT_AUTHORIZED";
	public final static String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
	public final static String FILESYSTEM_OBJECT_NOT_FOUND = "FILESYSTEM_OBJECT_NOT_FOUND";
	public final static String OPERATION_NOT_SUPPORTED = "OPERATION_NOT_SUPPORTED";
	public final static String APP_LOCALE = "appLocale";
	public final static String PROXY_HOST = "ProxyHost";
	public final static String PROXY_PORT = "ProxyPort";
	public final static String PROXY_SCHEME = "ProxyScheme";
	public final static String PLATFORM_ANDROID = "Android";
	public final static String PLATFORM_IOS = "iOS";
	public final static String FIELD_ID_HOSTNAME = "Hostname";
	public final static String FIELD_ID_USERNAME = "Username";
	public final static String FIELD_ID_PASSWORD = "Password";
	public static final String SERVER_URL_TOKEN = "ExternalStoreServerURL";

	/**
	 * Converts field id to corresponding http header name.
	 * 
	 * @param fieldId
	 * @return corresponding http header name
	 */
	public static String fieldIDToHeaderName(String fieldId) {
		// Plain concatenation with no case change or validation, so the result matches the header
		// name exactly as the client sent it only if the case agrees.
		return CUSTOM_FIELD_HTTP_HEADER_PREFIX + fieldId;
	}

	/**
	 * Prevent instantiations
	 */
	private ConnectorUtils() {
	}

	/**
	 * Retrieves value of HTTP header identified by fieldID
	 * 
	 * @param headers
	 * @param fieldID
	 *            identifies the HTTP header
	 * @param dft
	 *            the default value. If header not present or the value is null
	 *            then default value will be returned
	 * @return
	 */
	public static String getFieldValueFromRequestHeader(HttpHeaders headers,
			String fieldID, String dft) {
		String retval = getFieldValueFromRequestHeader(headers, fieldID);
		// Only a missing header (null) is replaced by dft. A header sent with an empty value is
		// returned as the empty string, unlike defaultIfBlank.
		if (retval == null) {
			retval = dft;
		}
		return retval;
	}

	/**
	 * Retrieves value of HTTP header identified by fieldID
	 *
	 * @param headers
	 * @param fieldID
	 *            identifies the HTTP header
	 * @return
	 */
	public static String getFieldValueFromRequestHeader(HttpHeaders headers,
			String fieldID) {
		// Maps the field id to its X-CEC- header name before the lookup.
		return getRequestHeader(headers, fieldIDToHeaderName(fieldID));
	}

	/**
     * Retrieves the first value of the named HTTP header, or null if absent.
     *
     * @param headers
     * @param headerName
     * @return
     */
    public static String getRequestHeader(HttpHeaders headers, String headerName)
    {
        String headerValue = null;
        // A null headers object yields null rather than an exception.
        if (headers != null)
        {
            //Getting value of HTTP header
            List<String> headerValues = headers.getRequestHeader(headerName);

            if ((headerValues != null) && (!headerValues.isEmpty()))
            {
                // When a header is repeated, only its first value is used and the rest are
                // ignored.
                headerValue = headerValues.get(0);
            }
        }
        return headerValue;
    }

	/**
	 * handles exceptions thrown by Closeable.close()
	 * 
	 * @param closeable
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			// Null is accepted so callers can pass a stream that was never opened. Only
			// IOException is swallowed; runtime exceptions from close still propagate.
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Log the HTTP headers of the request
	 */
	public static void logHeaders(HttpHeaders headers) {
		sLogger.info("  headers passed:");

		MultivaluedMap<String, String> requestHeaders = headers
				.getRequestHeaders();
		// iterate through headers
		for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
			// Get all values
			for (String value : entry.getValue()) {
				// Mask passwords
				String displayValue = value;
				// The name is lower-cased with Locale.US, so the match is case-insensitive and
				// unaffected by the default locale. Any header whose name contains password, such
				// as X-CEC-Password, has every value replaced by asterisks.
				if (entry.getKey().toLowerCase(Locale.US).contains("password")) {
					displayValue = "********";
				}

				// Log
				sLogger.info("    " + entry.getKey() + ": " + displayValue);
			}
		}
	}

	/**
	 * Checks if string is blank.
	 * 
	 * @param string
	 * @return
	 */
	public static boolean isBlank(String string) {
		// Whitespace-only counts as blank because of trim, so "  " is blank while " a " is not.
		return string == null || string.trim().isEmpty();
	}

	/**
	 * If the value is blank, then returns default value.
	 * 
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static String defaultIfBlank(String value, String defaultValue) {
		// A non-blank value is returned untrimmed; null, empty and whitespace-only all select
		// defaultValue.
		return isBlank(value) ? defaultValue : value;
	}

	/**
	 * Converts repository path into repository object name.
	 * 
	 * @param directoryPath
	 * @return
	 */
	public static String convertPathToFilesystemName(String directoryPath) {
		String filesystemName;
		// Is it empty or the root path?
		if (directoryPath == null || directoryPath.isEmpty()
				|| directoryPath.equals("/")) {
			// If so, then return root path
			filesystemName = "/";
		} else {
			// Remove any trailing slash
			if (directoryPath.endsWith("/")) {
				// Only one trailing slash is removed. For "/docs/reports/" this gives
				// "/docs/reports", and the text after the last slash, "reports", becomes the name.
				directoryPath = directoryPath.substring(0,
						directoryPath.length() - 1);
			}

			// Get last part of the filesystem path
			// If does not contain slash, then the whole path is returned
			int index = directoryPath.lastIndexOf('/');
			// A path with no slash, such as "reports", is already a name and is returned
			// unchanged.
			if (index >= 0) {
				filesystemName = directoryPath.substring(index + 1);
			} else {
				filesystemName = directoryPath;
			}
		}

		return filesystemName;
	}

	/**
	 * Create a proxy using the host and port
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 */
	public static Proxy getProxy(String proxyHost, int proxyPort) {
		Proxy proxy;
		// If the host name is not set, then no proxy server is used for the
		// communication
		if (isBlank(proxyHost)) {
			// Proxy.NO_PROXY makes URL connections go direct, bypassing any system proxy settings.
			proxy = Proxy.NO_PROXY;
		} else {
			// Always an HTTP-type proxy. The InetSocketAddress constructor tries to resolve the
			// host and throws IllegalArgumentException for a port outside 0 to 65535.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
					proxyPort));
		}

		return proxy;
	}

	/**
	 * Encodes string to URL-safe string and escaping all special characters. To
	 * be used in URLs requests.
	 * 
	 * @param string
	 * @return
	 */
	public static String encodeURL(String string) {
		// UTF-8 is supported on every Java platform, so the two-argument form's exception path is
		// not reached from here.
		return encodeURL(string, "UTF-8");
	}

	/**
	 * Encodes string to URL-safe string and escaping all special characters. To
	 * be used in URLs requests.
	 * 
	 * @param string
	 * @param encoding
	 * @return
	 */
	public static String encodeURL(String string, String encoding) {
		try {
			// URLEncoder applies form encoding, so a space becomes + and, for example, "a/b c"
			// becomes "a%2Fb+c".
			return URLEncoder.encode(string, encoding);
		} catch (UnsupportedEncodingException ex) {
			// The requested encoding is not supported
			String errorMessage = MessageFormat
					.format(ResourceBundleUtil
							.getDefaultLocalizedString("cds.adapter.common.exception.couldNotEncodeURL"),
							encoding, string);
			sLogger.warning(errorMessage);
			// The localized pattern receives the encoding as argument 0 and the original string as
			// argument 1. The failure reaches the client as a 500 text/plain response carrying
			// that message.
			throw new WebApplicationException(Response.status(
					Response.Status.INTERNAL_SERVER_ERROR).type(
					MediaType.TEXT_PLAIN_TYPE).entity(errorMessage).build());
		}
	}

	/**
	 * Checks whether an argument is not empty, throwing exception if empty.
	 * 
	 * @param argumentName
	 *            the name of the argument
	 * @param value
	 *            the value of the argumnet.
	 */

	public static void argumentNotEmpty(String argumentName, String value) {
		// Whitespace-only values are rejected too. The argument name fills placeholder 0 of the
		// localized message, and the client gets a 500 text/plain response.
		if (isBlank(value)) {
			String errorMessage = MessageFormat
					.format(ResourceBundleUtil
							.getDefaultLocalizedString("cds.adapter.common.exception.mandatoryFieldValueMissing"),
							argumentName);
			throw new WebApplicationException(Response.status(
					Response.Status.INTERNAL_SERVER_ERROR).type(
					MediaType.TEXT_PLAIN_TYPE).entity(errorMessage).build());
		}
	}

	public static String getContentDisposition(String filename) {
		// Whatever RFC5987Encoder.encodeKeyAndValue returns is appended as is after the
		// attachment;filename= prefix.
		return "attachment;filename="
				+ RFC5987Encoder.encodeKeyAndValue("filename", filename);
	}

	/**
	 * Builds the exception but does not throw it, so callers must throw it themselves. The
	 * response is 403 Forbidden with the FILESYSTEM_OBJECT_NOT_FOUND code as a plain-text body.
	 */
	public static WebApplicationException objectNotFoundException() {
		return new WebApplicationException(Response
				.status(Response.Status.FORBIDDEN)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.entity(ConnectorUtils.FILESYSTEM_OBJECT_NOT_FOUND).build());
	}

    /**
     * Ignores its argument and always returns the same fixed string.
     */
    public static Object idcVersionInfo(Object object)
	{
            return "releaseInfo=dev,releaseRevision=$Rev: 166870 $";
	}
}
