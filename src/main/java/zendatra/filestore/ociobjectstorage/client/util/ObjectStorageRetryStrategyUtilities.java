/*
 * Builds the retry policies of object storage requests: exponential back-off (100 ms, doubling,
 * at most 30 s) bounded by a number of retries and by the time elapsed since the first attempt.
 * Reads (HEAD/GET) are retried on throttling (429), on any server error (5xx) and when no reply
 * came; writes (PUT/POST) only on throttling, on 503 and when no reply came.
 */
package zendatra.filestore.ociobjectstorage.client.util;

import oracle.objectstorage.api.retry.IRetryStrategy;

public class ObjectStorageRetryStrategyUtilities
{
    public static IRetryStrategy buildHeadGetDefaultRetryStrategy(int maxElapsedSeconds, int maxRetries)
    {
        return new BackoffRetryStrategy(maxElapsedSeconds, maxRetries, true);
    }

    public static IRetryStrategy buildPutPostDefaultRetryStrategy(int maxElapsedSeconds, int maxRetries)
    {
        return new BackoffRetryStrategy(maxElapsedSeconds, maxRetries, false);
    }

    private static class BackoffRetryStrategy implements IRetryStrategy
    {
        private final long m_maxElapsedMillis;
        private final int m_maxRetries;
        private final boolean m_isRead;

        BackoffRetryStrategy(int maxElapsedSeconds, int maxRetries, boolean isRead)
        {
            m_maxElapsedMillis = maxElapsedSeconds * 1000L;
            m_maxRetries = maxRetries;
            m_isRead = isRead;
        }

        @Override
        public boolean shouldRetry(int attempts, long elapsedMillis, int statusCode)
        {
            boolean isRetryable = statusCode == -1 || statusCode == 429 || statusCode == 503
                || (m_isRead && statusCode >= 500);
            return isRetryable && attempts <= m_maxRetries
                && elapsedMillis + getDelayMillis(attempts) <= m_maxElapsedMillis;
        }

        @Override
        public long getDelayMillis(int attempts)
        {
            return Math.min(100L << Math.min(attempts - 1, 9), 30000L);
        }
    }
}
