/*
 * Stand-in for the host's HTTP side of a service: the extra reply headers a service sets. The
 * stand-in's HTTP front takes every request, so it is never too busy.
 */
package zendatra.server;

import zendatra.serialize.HttpHeaders;

public class ServiceHttpImplementor implements HttpImplementor
{
  public HttpHeaders m_customHttpHeaders = new HttpHeaders();

  public void checkServerTooBusy()
  {
  }
}
