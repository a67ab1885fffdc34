/*
 * Stand-in for the host's servlet request context: the request's HTTP headers. The start caches
 * it on the service as "IdcServletRequestContext".
 */
package zendatra.idcwls;

import java.util.HashMap;
import java.util.Map;

public class IdcServletRequestContext
{
  protected Map<String, String> m_headers = new HashMap<>();

  public IdcServletRequestContext(Map<String, String> headers)
  {
    m_headers.putAll(headers);
  }

  /** A copy of the request headers, by CGI name (HTTP_X_APPLINK_ACCESS_TOKEN for X-AppLink-Access-Token). */
  public Map<String, String> getCopyRequestHeaders()
  {
    return new HashMap<>(m_headers);
  }
}
