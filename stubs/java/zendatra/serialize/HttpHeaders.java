/*
 * Stand-in for the host's list of HTTP headers (name and value).
 */
package zendatra.serialize;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaders
{
  public List<HttpHeader> m_httpHeaders = new ArrayList<>();

  public static class HttpHeader
  {
    public String m_key;
    public Object m_value;
  }
}
