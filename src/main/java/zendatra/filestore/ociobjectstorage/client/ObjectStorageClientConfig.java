/*
 * Settings of an object storage client: timeouts, size limits, multipart part size, thread pool
 * sizes, retry limits and strategies, temporary-object expiry, proxy, the compartment whose
 * buckets are listed and the authentication strategy. Defaults are those of
 * ObjectStorageClientConstructionUtils.
 */
package zendatra.filestore.ociobjectstorage.client;

import java.net.URLStreamHandler;

import oracle.objectstorage.api.retry.IRetryStrategy;

public class ObjectStorageClientConfig
{
    /**
     * How requests are authenticated: with a user's API key, or as the instance the server runs
     * on (service-to-service, instance principals).
     */
    public static enum AuthenticationStrategy
    {
        USER_KEY,
        S2S;

        public boolean isUserKey()
        {
            return this == USER_KEY;
        }

        public boolean isS2S()
        {
            return this == S2S;
        }
    }

    /**
     * Decides how an upload of a given size is split: a positive segment size means in parts of
     * that size, 0 means one request.
     */
    public static interface MultipartSegmentSizeResolver
    {
        long getSegmentSize(long fileSize);
    }

    public static final AuthenticationStrategy DEFAULT_AUTH_STRATEGY = AuthenticationStrategy.USER_KEY;

    /** Null: the JDK's own handlers for http and https URLs. */
    public static final URLStreamHandler SUN_HTTP_URL_HANDLER_INSTANCE = null;
    public static final URLStreamHandler SUN_HTTPS_URL_HANDLER_INSTANCE = null;
    private URLStreamHandler m_httpUrlHandler;
    private URLStreamHandler m_httpsUrlHandler;
    private long m_connectTimeout = 30000L;
    private long m_readTimeout = 180000L;
    private long m_maxObjectSize = 10995116277760L;
    private long m_maxTempObjectSize = 10995116277760L;
    private int m_partSize = 4 * 1024 * 1024;
    private int m_corePoolSize = 50;
    private int m_maximumPoolSize = 400;
    private int m_queueMaximumCapacity = 10000;
    private int m_maximumAttemptsToQueueTask = 3;
    private int m_maxThreadsPerUpload = 8;
    private int m_maxThreadsPerDownload = 8;
    private int m_maxThreadsPerDelete = 8;
    private int m_maxRestApiRetriesHeadGet = 3;
    private int m_maxRestApiRetryElapsedTimeHeadGet = 180;
    private int m_maxRestApiRetriesPutPost = 2;
    private int m_maxRestApiRetryElapsedTimePutPost = 360;
    private int m_maxRetriesRetryableDownloadBasedAction = 1;
    private IRetryStrategy m_retryStrategyHeadGet;
    private IRetryStrategy m_retryStrategyPutPost;
    private int m_temporaryObjectExpirationSeconds = 86400;
    private int m_temporaryObjectExpirationExtensionLimit = 2;
    private String m_httpProxyHost;
    private int m_httpProxyPort = -1;
    private String m_compartmentId;
    private AuthenticationStrategy m_authenticationStrategy = DEFAULT_AUTH_STRATEGY;
    private boolean m_multipartUploadsEnabled = true;
    private boolean m_miniStackTraceStoredInExceptionDetail = true;

    /** Files larger than one part go in parts, when multipart uploads are enabled. */
    public MultipartSegmentSizeResolver getMultipartSegmentSizeResolver()
    {
        return fileSize -> (m_multipartUploadsEnabled && fileSize > m_partSize) ? m_partSize : 0;
    }

    public URLStreamHandler getHttpUrlHandler()
    {
        return m_httpUrlHandler;
    }

    public void setHttpUrlHandler(URLStreamHandler value)
    {
        m_httpUrlHandler = value;
    }

    public URLStreamHandler getHttpsUrlHandler()
    {
        return m_httpsUrlHandler;
    }

    public void setHttpsUrlHandler(URLStreamHandler value)
    {
        m_httpsUrlHandler = value;
    }

    public void setConnectTimeout(long value)
    {
        m_connectTimeout = value;
    }

    public void setReadTimeout(long value)
    {
        m_readTimeout = value;
    }

    public long getMaxObjectSize()
    {
        return m_maxObjectSize;
    }

    public void setMaxObjectSize(long value)
    {
        m_maxObjectSize = value;
    }

    public long getMaxTempObjectSize()
    {
        return m_maxTempObjectSize;
    }

    public void setMaxTempObjectSize(long value)
    {
        m_maxTempObjectSize = value;
    }

    public int getPartSize()
    {
        return m_partSize;
    }

    public void setPartSize(int value)
    {
        m_partSize = value;
    }

    public int getCorePoolSize()
    {
        return m_corePoolSize;
    }

    public void setCorePoolSize(int value)
    {
        m_corePoolSize = value;
    }

    public int getMaximumPoolSize()
    {
        return m_maximumPoolSize;
    }

    public void setMaximumPoolSize(int value)
    {
        m_maximumPoolSize = value;
    }

    public int getQueueMaximumCapacity()
    {
        return m_queueMaximumCapacity;
    }

    public void setQueueMaximumCapacity(int value)
    {
        m_queueMaximumCapacity = value;
    }

    public int getMaximumAttemptsToQueueTask()
    {
        return m_maximumAttemptsToQueueTask;
    }

    public void setMaximumAttemptsToQueueTask(int value)
    {
        m_maximumAttemptsToQueueTask = value;
    }

    public int getMaxThreadsPerUpload()
    {
        return m_maxThreadsPerUpload;
    }

    public void setMaxThreadsPerUpload(int value)
    {
        m_maxThreadsPerUpload = value;
    }

    public void setMaxThreadsPerDownload(int value)
    {
        m_maxThreadsPerDownload = value;
    }

    public void setMaxThreadsPerDelete(int value)
    {
        m_maxThreadsPerDelete = value;
    }

    public int getMaxRestApiRetriesHeadGet()
    {
        return m_maxRestApiRetriesHeadGet;
    }

    public void setMaxRestApiRetriesHeadGet(int value)
    {
        m_maxRestApiRetriesHeadGet = value;
    }

    public int getMaxRestApiRetryElapsedTimeHeadGet()
    {
        return m_maxRestApiRetryElapsedTimeHeadGet;
    }

    public void setMaxRestApiRetryElapsedTimeHeadGet(int value)
    {
        m_maxRestApiRetryElapsedTimeHeadGet = value;
    }

    public int getMaxRestApiRetriesPutPost()
    {
        return m_maxRestApiRetriesPutPost;
    }

    public void setMaxRestApiRetriesPutPost(int value)
    {
        m_maxRestApiRetriesPutPost = value;
    }

    public int getMaxRestApiRetryElapsedTimePutPost()
    {
        return m_maxRestApiRetryElapsedTimePutPost;
    }

    public void setMaxRestApiRetryElapsedTimePutPost(int value)
    {
        m_maxRestApiRetryElapsedTimePutPost = value;
    }

    public int getMaxRetriesRetryableDownloadBasedAction()
    {
        return m_maxRetriesRetryableDownloadBasedAction;
    }

    public void setMaxRetriesRetryableDownloadBasedAction(int value)
    {
        m_maxRetriesRetryableDownloadBasedAction = value;
    }

    public IRetryStrategy getRetryStrategyHeadGet()
    {
        return m_retryStrategyHeadGet;
    }

    public void setRetryStrategyHeadGet(IRetryStrategy value)
    {
        m_retryStrategyHeadGet = value;
    }

    public IRetryStrategy getRetryStrategyPutPost()
    {
        return m_retryStrategyPutPost;
    }

    public void setRetryStrategyPutPost(IRetryStrategy value)
    {
        m_retryStrategyPutPost = value;
    }

    public int getTemporaryObjectExpirationSeconds()
    {
        return m_temporaryObjectExpirationSeconds;
    }

    public void setTemporaryObjectExpirationSeconds(int value)
    {
        m_temporaryObjectExpirationSeconds = value;
    }

    public void setTemporaryObjectExpirationExtensionLimit(int value)
    {
        m_temporaryObjectExpirationExtensionLimit = value;
    }

    public void setHttpProxyHost(String value)
    {
        m_httpProxyHost = value;
    }

    public void setHttpProxyPort(int value)
    {
        m_httpProxyPort = value;
    }

    public String getCompartmentId()
    {
        return m_compartmentId;
    }

    public void setCompartmentId(String value)
    {
        m_compartmentId = value;
    }

    public void setAuthenticationStrategy(AuthenticationStrategy value)
    {
        m_authenticationStrategy = value;
    }

    public boolean isMultipartUploadsEnabled()
    {
        return m_multipartUploadsEnabled;
    }

    public void setMultipartUploadsEnabled(boolean value)
    {
        m_multipartUploadsEnabled = value;
    }

    public boolean isMiniStackTraceStoredInExceptionDetail()
    {
        return m_miniStackTraceStoredInExceptionDetail;
    }

    public void setMiniStackTraceStoredInExceptionDetail(boolean value)
    {
        m_miniStackTraceStoredInExceptionDetail = value;
    }
}
