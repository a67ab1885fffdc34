/*
 * Stand-in for the host's HTTP protocol helpers.
 */
package zendatra.serialize;

import java.util.Map;

public class HttpProtocolUtils
{
  protected static final Map<Integer, String> MESSAGES = Map.ofEntries(Map.entry(200, "OK"),
    Map.entry(201, "Created"), Map.entry(204, "No Content"), Map.entry(206, "Partial Content"),
    Map.entry(302, "Found"), Map.entry(304, "Not Modified"), Map.entry(400, "Bad Request"),
    Map.entry(401, "Unauthorized"), Map.entry(403, "Forbidden"), Map.entry(404, "Not Found"),
    Map.entry(409, "Conflict"), Map.entry(500, "Internal Server Error"),
    Map.entry(503, "Service Unavailable"));

  /** The reason phrase of an HTTP status code ("" when unknown). */
  public static String getMessageForStatusCode(int code)
  {
    return MESSAGES.getOrDefault(code, "");
  }
}
