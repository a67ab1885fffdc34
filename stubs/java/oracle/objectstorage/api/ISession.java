/*
 * Stand-in for the object-storage library's session: the connection to the service that the
 * client's requests go through (see Session).
 */
package oracle.objectstorage.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.objectstorage.api.retry.IRetryStrategy;

public interface ISession
{
  /** The retry policy the session was opened with. */
  IRetryStrategy getRetryStrategy();

  /** The tenancy's object-storage namespace. */
  String getNamespace() throws IOException;

  /**
   * Sends one request of the service's REST interface, e.g. PUT /n/{ns}/b/{bucket}/o/{object},
   * with the headers and body given (body may be null), and returns the reply.
   */
  Response send(String method, String path, Map<String, String> headers, InputStream body)
    throws IOException;

  void close();
}
