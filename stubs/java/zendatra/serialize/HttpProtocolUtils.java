/*
 * Stand-in for the host's HTTP protocol helpers: the reason phrase of a status code.
 */
package zendatra.serialize;

public class HttpProtocolUtils
{
  public static String getMessageForStatusCode(int code)
  {
    switch (code)
    {
      case 200:
        return "OK";
      case 400:
        return "Bad Request";
      case 403:
        return "Forbidden";
      case 404:
        return "Not Found";
      default:
        return (code >= 500) ? "Internal Server Error" : "Unknown";
    }
  }
}
