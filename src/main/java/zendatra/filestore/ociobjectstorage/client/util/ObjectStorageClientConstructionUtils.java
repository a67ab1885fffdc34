/*
 * Reads object storage tuning settings from the environment once, in a static initializer, and
 * copies them into new ObjectStorageClientConfig instances on request. Each setting falls back to
 * a built-in default when its environment value is missing; long values go through
 * getEnvironmentLong, which traces and keeps the default on a malformed number. The HTTP and HTTPS
 * URL stream handlers can be replaced by naming a class to instantiate, otherwise the config's
 * built-in handler constants are used. Because all values are captured at class load, environment
 * changes made afterwards are not seen by createObjectStorageClientConfigFromDefaults.
 */
package zendatra.filestore.ociobjectstorage.client.util;

import zendatra.common.Report;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.shared.SharedObjects;

import java.net.URLStreamHandler;

/**
  * Utilities supporting construction of SLI APIs for the OCI Object Storage
  * service provider.
  */
public class ObjectStorageClientConstructionUtils
{
    /**
     * Chosen from OCIObjectStorageAuthStrategy at class load;
     * createObjectStorageClientConfigFromDefaults does not copy it into the configs it builds.
     */
    public static ObjectStorageClientConfig.AuthenticationStrategy s_authenticationStrategy;

    private static long s_connectTimeout;
    private static long s_readTimeout;

    private static long s_maxObjectSize;
    private static long s_maxTempObjectSize;
    private static boolean s_multipartUploadsEnabled;
    private static int s_corePoolSize;
    private static int s_maxPoolSize;
    private static int s_maxQueueCapacity;
    private static int s_maxAttemptsToQueueTask;
    private static int s_partSize;
    private static int s_maxThreadsPerUpload;
    private static int s_maxThreadsPerDownload;
    private static int s_maxThreadsPerDelete;
    /**
     * Resolved once, so every config built here receives these same two handler instances.
     */
    private static URLStreamHandler s_httpUrlHandler;
    private static URLStreamHandler s_httpsUrlHandler;
    private static int s_maxRetryCountHeadGet;
    private static int s_maxRetryTimeElapsedHeadGet;
    private static int s_maxRetryCountPutPost;
    private static int s_maxRetryTimeElapsedPutPost;
    private static int s_maxRetriesRetryableDownload;
    private static int s_temporaryObjectExpirationSeconds;
    private static int s_temporaryObjectExpirationExtensionLimit;
    /**
     * Null when OCIObjectStorageHttpProxyHost is unset; its port counterpart defaults to -1.
     */
    private static String s_httpProxyHost;
    private static int s_httpProxyPort;

    private static boolean s_miniStackTraceStoredInExceptionDetail;

    static {
        String authStrategy = SharedObjects.getEnvironmentValue("OCIObjectStorageAuthStrategy");
        // The value must match an enum constant name exactly because valueOf is case-sensitive; an
        // unknown name throws IllegalArgumentException out of the static initializer, so the class
        // fails to load with ExceptionInInitializerError.
        s_authenticationStrategy = (authStrategy != null && authStrategy.length() > 0) ?
                                                                           ObjectStorageClientConfig.AuthenticationStrategy.valueOf(authStrategy) :
                                                                           ObjectStorageClientConfig.DEFAULT_AUTH_STRATEGY;

        // Long settings go through getEnvironmentLong so an unparsable value only traces and keeps
        // the default; for example "abc" for the connect timeout leaves 30000.
        s_connectTimeout = getEnvironmentLong("OCIObjectStorageConnectTimeout",
                                              30000L);
        s_readTimeout = getEnvironmentLong("OCIObjectStorageReadTimeout",
                                           180000L);

        s_maxObjectSize = getEnvironmentLong("OCIObjectStorageMaxObjectSize",
                                             10995116277760L);
        s_maxTempObjectSize = getEnvironmentLong("OCIObjectStorageMaxTempObjectSize",
                                                 10995116277760L);

        s_corePoolSize = SharedObjects.getEnvironmentInt("OCIObjectStorageCorePoolSize",
                                                         50);
        s_maxPoolSize = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxPoolSize",
                                                        400);
        s_maxQueueCapacity = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxQueueCapacity",
                                                             10000);
        s_maxAttemptsToQueueTask = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxAttemptsToQueueTask",
                                                                   3);

        // Default part size is 4 * 1024 * 1024 = 4194304.
        s_partSize = SharedObjects.getEnvironmentInt("OCIObjectStoragePartSize", 4 * 1024 * 1024);

        s_maxThreadsPerUpload = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxThreadsPerUpload", 8);
        s_maxThreadsPerDownload = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxThreadsPerDownload", 8);
        s_maxThreadsPerDelete = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxThreadsPerDelete", 8);

        // Multipart uploads stay enabled unless the environment turns them off.
        s_multipartUploadsEnabled = SharedObjects.getEnvValueAsBoolean("OCIObjectStorageAllowMultipartUploads", true);

        // A class name that cannot be loaded or instantiated yields null here, and the config's
        // built-in HTTP handler constant is used instead.
        URLStreamHandler httpUrlStreamHandler = getUrlStreamHandlerInstance(
                                                            SharedObjects.getEnvironmentValue("OCIObjectStorageHttpUrlHandler"));
        s_httpUrlHandler = httpUrlStreamHandler != null ? httpUrlStreamHandler :
                                                          ObjectStorageClientConfig.SUN_HTTP_URL_HANDLER_INSTANCE;

        URLStreamHandler httpsUrlStreamHandler = getUrlStreamHandlerInstance(
                                                            SharedObjects.getEnvironmentValue("OCIObjectStorageHttpsUrlHandler"));
        s_httpsUrlHandler = httpsUrlStreamHandler != null ? httpsUrlStreamHandler :
                                                          ObjectStorageClientConfig.SUN_HTTPS_URL_HANDLER_INSTANCE;

        // Retry counts and elapsed-time limits are kept separately here and only turned into retry
        // strategies when each config is built.
        s_maxRetryCountHeadGet = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxRetryCountHeadGet", 3);
        s_maxRetryTimeElapsedHeadGet = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxRetryTimeElapsedHeadGet", 180);
        s_maxRetryCountPutPost = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxRetryCountPutPost", 2);
        s_maxRetryTimeElapsedPutPost = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxRetryTimeElapsedPutPost", 360);

        s_maxRetriesRetryableDownload = SharedObjects.getEnvironmentInt("OCIObjectStorageMaxRetriesRetryableDownload", 1);

        // The default of 86400 seconds equals 24 hours.
        s_temporaryObjectExpirationSeconds = SharedObjects.getEnvironmentInt("OCIObjectStorageTemporaryObjectExpirationSeconds",
                                                                             86400);
        s_temporaryObjectExpirationExtensionLimit = SharedObjects.getEnvironmentInt("OCIObjectStorageTemporaryObjectExpirationExtensionLimit",
                                                                                    2);

        s_httpProxyHost = SharedObjects.getEnvironmentValue("OCIObjectStorageHttpProxyHost");
        // -1 is the default when no proxy port is configured.
        s_httpProxyPort = SharedObjects.getEnvironmentInt("OCIObjectStorageHttpProxyPort", -1);

        s_miniStackTraceStoredInExceptionDetail = SharedObjects.getEnvValueAsBoolean("OCIObjectStorageIncludeMiniStackTrace", true);
    }

    /**
     * Any Throwable during loading or instantiation is swallowed, including a ClassCastException
     * when the named class is not a URLStreamHandler; because Class.newInstance is used, the class
     * needs an accessible no-argument constructor.
     */
    private static URLStreamHandler getUrlStreamHandlerInstance(String streamHandlerFullyQualifiedClassname)
    {
        URLStreamHandler handlerInstance = null;

        if (streamHandlerFullyQualifiedClassname != null && streamHandlerFullyQualifiedClassname.length() > 0) {
            try {
                @SuppressWarnings("unchecked")
                Class<URLStreamHandler> clazz = (Class<URLStreamHandler>)Class.forName(streamHandlerFullyQualifiedClassname);
                handlerInstance = clazz.newInstance();
            } catch (Throwable t) {
                // no-op, let the handler be null
            }
        }

        return handlerInstance;
    }

    /**
      * Creates a ObjectStorageClientConfig instance with fields populated from
      * default or environment level values.
      */
    public static ObjectStorageClientConfig createObjectStorageClientConfigFromDefaults()
    {
        // Each call returns a new config, so callers can change it without affecting other
        // configs; only the handler instances are shared.
        ObjectStorageClientConfig config = new ObjectStorageClientConfig();

        config.setHttpUrlHandler(s_httpUrlHandler);
        config.setHttpsUrlHandler(s_httpsUrlHandler);

        config.setConnectTimeout(s_connectTimeout);
        config.setReadTimeout(s_readTimeout);

        config.setMaxObjectSize(s_maxObjectSize);
        config.setMaxTempObjectSize(s_maxTempObjectSize);

        config.setMultipartUploadsEnabled(s_multipartUploadsEnabled);
        config.setPartSize(s_partSize);

        config.setCorePoolSize(s_corePoolSize);
        config.setMaximumPoolSize(s_maxPoolSize);
        config.setQueueMaximumCapacity(s_maxQueueCapacity);
        config.setMaximumAttemptsToQueueTask(s_maxAttemptsToQueueTask);

        config.setMaxThreadsPerUpload(s_maxThreadsPerUpload);
        config.setMaxThreadsPerDownload(s_maxThreadsPerDownload);
        config.setMaxThreadsPerDelete(s_maxThreadsPerDelete);

        config.setMaxRestApiRetriesHeadGet(s_maxRetryCountHeadGet);
        config.setMaxRestApiRetryElapsedTimeHeadGet(s_maxRetryTimeElapsedHeadGet);

        config.setMaxRestApiRetriesPutPost(s_maxRetryCountPutPost);
        config.setMaxRestApiRetryElapsedTimePutPost(s_maxRetryTimeElapsedPutPost);

        config.setMaxRetriesRetryableDownloadBasedAction(s_maxRetriesRetryableDownload);

        // Strategies are built after the limits are set because the limits are read back through
        // the config's getters; building them earlier would use whatever values the config held
        // before.
        config.setRetryStrategyHeadGet(ObjectStorageRetryStrategyUtilities.buildHeadGetDefaultRetryStrategy(
                                                                       config.getMaxRestApiRetryElapsedTimeHeadGet(),
                                                                       config.getMaxRestApiRetriesHeadGet()));
        config.setRetryStrategyPutPost(ObjectStorageRetryStrategyUtilities.buildPutPostDefaultRetryStrategy(
                                                                       config.getMaxRestApiRetryElapsedTimePutPost(),
                                                                       config.getMaxRestApiRetriesPutPost()));

        config.setTemporaryObjectExpirationSeconds(s_temporaryObjectExpirationSeconds);
        config.setTemporaryObjectExpirationExtensionLimit(s_temporaryObjectExpirationExtensionLimit);

        config.setHttpProxyHost(s_httpProxyHost);
        config.setHttpProxyPort(s_httpProxyPort);

        config.setMiniStackTraceStoredInExceptionDetail(s_miniStackTraceStoredInExceptionDetail);

        return config;
    }

    public static long getEnvironmentLong(String envName, long defaultValue) {
        // Returns defaultValue when the variable is absent, empty or not a valid long; for example
        // "12x" traces a message under the objectstore section and returns the default unchanged.
        long value = defaultValue;

        try {
            final String envValue = SharedObjects.getEnvironmentValue(envName);
            if (envValue != null && envValue.length() > 0) {
                value = Long.parseLong(envValue);
            }
        } catch (NumberFormatException ex) {
            final String msg = "The environment value for ";
            Report.trace("objectstore", msg + envName +" is not valid.", null);
        }

        return value;
    }

    /**
     * Returns the same fixed release descriptor as the provider class and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 170843 $";
    }
}
