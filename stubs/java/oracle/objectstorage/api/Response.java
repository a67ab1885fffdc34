/*
 * Stand-in for the object-storage library's reply: status, headers (lower-case names) and body.
 */
package oracle.objectstorage.api;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class Response
{
  protected final int m_status;
  protected final Map<String, String> m_headers = new TreeMap<>();
  protected final InputStream m_body;

  public Response(int status, Map<String, String> headers, InputStream body)
  {
    m_status = status;
    headers.forEach((k, v) -> m_headers.put(k.toLowerCase(), v));
    m_body = body;
  }

  public int getStatus()
  {
    return m_status;
  }

  public String getHeader(String name)
  {
    return m_headers.get(name.toLowerCase());
  }

  public Map<String, String> getHeaders()
  {
    return m_headers;
  }

  /** The body, or null; the caller closes it. */
  public InputStream getBody()
  {
    return m_body;
  }
}
