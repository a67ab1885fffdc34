/*
 * Stand-in for the host's HTTP side of a service.
 */
package zendatra.server;

import zendatra.common.ServiceException;

public interface HttpImplementor
{
  /** ServiceException when the server takes no more requests now. */
  void checkServerTooBusy() throws ServiceException;
}
