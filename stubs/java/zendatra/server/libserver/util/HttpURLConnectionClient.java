/*
 * Stand-in for the host's HTTP client settings: the kinds of proxy a connection goes through.
 */
package zendatra.server.libserver.util;

public class HttpURLConnectionClient
{
  public enum CONNECTION_PROXY
  {
    NO_PROXY, SIMPLE_HTTP_PROXY
  }
}
