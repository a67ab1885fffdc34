/*
 * Stand-in for the object-storage library's retry policy type: whether a failed call is tried
 * again, and after how long.
 */
package oracle.objectstorage.api.retry;

public interface IRetryStrategy
{
  /**
   * @param attempts calls made so far
   * @param elapsedMillis time since the first call
   * @param statusCode the HTTP status of the last reply, or -1 when it failed without one
   */
  boolean shouldRetry(int attempts, long elapsedMillis, int statusCode);

  long getDelayMillis(int attempts);
}
