/*
 * Base of every error the ClamAV client raises. It is unchecked: the commands throw its subclasses
 * from methods that do not declare them, and callers catch it where they choose.
 */
package zendatra.server.virusscanner.client.clamav;

public class ClamAVException extends RuntimeException {
  public ClamAVException(String message) {
    super(message);
  }

  public ClamAVException(String message, Throwable cause) {
    super(message, cause);
  }

  public ClamAVException(Throwable cause) {
    super(cause);
  }
}
