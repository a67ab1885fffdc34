/*
 * Keeps the process-wide object storage clients: one default client, built either from an OCI
 * config-file profile or from a supplied authentication provider, and a per-tenant map keyed by
 * service instance ID. The thread-bound overloads read the tenant ID from the thread-local slot
 * TL_SERVICE_INSTANCE_ID and pass it to the explicit-ID overloads, throwing DataException when it
 * is absent. Setting a default client always closes the previous one first, then fills in any
 * missing retry strategies on the config before building the new client. Removal from the tenant
 * map happens under SYNCHRONIZER, while the nested credential classes only hold values and expose
 * them through getters.
 */
package zendatra.filestore.ociobjectstorage.client;

import zendatra.common.IdcThreadLocalUtils;
import zendatra.data.DataException;
import zendatra.filestore.ociobjectstorage.ObjectStorageConstants;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageRetryStrategyUtilities;

import java.util.Locale;
import java.util.Map;

import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;
import oracle.objectstorage.api.bmcauth.v1.ConfigFileAuthenticationDetailsProvider;

public class ObjectStorageClientProvider
    implements ObjectStorageConstants
{
    @SuppressWarnings("unused")
    private static final String CLASS = ObjectStorageClientProvider.class.getName();

    /**
     * Replaced by setDefaultClient and cleared by disconnectDefaultClient; it is null before the
     * first successful set and after a disconnect, so callers of getDefaultClient must handle
     * null.
     */
    private static ObjectStorageClient m_defaultClient = null;
    /**
     * Lock object guarding removal from m_sessionMap in releaseClientForTenant.
     */
    private static final Object SYNCHRONIZER = new Object();

    /**
     * Per-tenant clients keyed by service instance ID; stays null until assigned, and every reader
     * in this class checks for null before using it.
     */
    private static Map<String, ObjectStorageClient> m_sessionMap = null;

    private static Map<String, Long> m_sessionEstablishmentFailureTrackingMap = null;

    /**
     * Region-scoped S2S credential holder; the constructor sets only the region, and the key,
     * certificate, URL and tenancy values are exposed through read-only getters.
     */
    public static class CredentialStorePodLevelS2SOCICredentials
    {
        /**
          * <ul>
          *   <li>Required.
          *   <li>OCI Region Name
          * </ul>
          */
        private String ociRegionName;

        /**
          * <ul>
          *   <li>Required.
          *   <li>The Object Storage Service Provider will use the S2S leaf private key and passphrase to sign
          *     JSON Web Tokens (JWT) to demonstrate ownership of the S2S leaf public key. The S2S leaf public
          *     key must be registered in OCI IAM for the Object Storage service pod associated with this
          *     S2S integration, before any API calls will be authorized.
          * </ul>
          */
        private String leafPrivateKey;

        /**
          * <ul>
          *   <li>Optional.
          *   <li>Passphrase that must be provided in order to make use of the associated private key
          *     (see leafPrivateKey).
          * </ul>
          */
        private String leafPrivateKeyPassphrase;

        /**
          * <ul>
          *   <li>Required.
          *   <li>X.509 certificate that must be registered in OCI IAM for the Object Storage Service
          *     Provider representing this compartment, before any API calls will be authorized. Must be
          *     created using the associated S2S leaf private key and passphrase.
          * </ul>
          */
        private String leafCertificate;

        /**
          * <ul>
          *   <li>Required.
          *   <li>Any intermediate certificates may be provided here, too.
          * </ul>
          */
        private String intermediateCertificate;

        /**
          * <ul>
          *   <li>Required.
          *   <li>Authentication URL provided by the S2S enablement process.
          * </ul>
          */
        private String authUrl;

        /**
          * <ul>
          *   <li>NOT required. Leaving this null ensures the CSF attribute can be shared by all service
          *     instances and pods serving from this compartment in this OCI Region.
          *   <li>The S2S tenancy OCID is understood to be the OCID of the tenancy to which ObjectStore
          *     pods for the compartment and OCI Region belong.
          * </ul>
          */
        private String tenancyOcid;

        /**
          * Constructor fixes the OCI Region.
          */
        public CredentialStorePodLevelS2SOCICredentials(String ociRegionName)
        {
            // Lower-casing with Locale.US keeps the result independent of the default locale, for
            // example under Turkish casing rules for I; a null region name throws
            // NullPointerException here.
            this.ociRegionName = ociRegionName.toLowerCase(Locale.US);
        }

        public String getS2SLeafPrivateKey()
        {
            return this.leafPrivateKey;
        }

        public String getS2SLeafPrivateKeyPassphrase()
        {
            return this.leafPrivateKeyPassphrase;
        }

        public String getS2SLeafCertificate()
        {
            return this.leafCertificate;
        }

        public String getS2SIntermediateCertificate()
        {
            return this.intermediateCertificate;
        }

        public String getS2SAuthenticationUrl()
        {
            return this.authUrl;
        }

        public String getS2STenancyOcid()
        {
            return this.tenancyOcid;
        }
    }

    /**
     * Credential holder scoped to one tenant and service instance rather than to a region; unlike
     * the pod-level holder it carries no authentication URL or tenancy OCID.
     */
    public static class CredentialStoreServiceLocalS2SOCICredentials
    {
        /**
          * <ul>
          *   <li>Required.
          *   <li>Tenant Name
          * </ul>
          */
        private String tenantName;

        /**
          * <ul>
          *   <li>Required.
          *   <li>Service Instance Name
          * </ul>
          */
        private String serviceInstanceName;

        /**
          * <ul>
          *   <li>Required.
          *   <li>The Object Storage Service Provider will use the S2S leaf private key and passphrase to sign
          *     JSON Web Tokens (JWT) to demonstrate ownership of the S2S leaf public key. The S2S leaf public
          *     key must be registered in OCI IAM for the Object Storage service pod associated with this
          *     S2S integration, before any API calls will be authorized.
          * </ul>
          */
        private String leafPrivateKey;

        /**
          * <ul>
          *   <li>Optional.
          *   <li>Passphrase that must be provided in order to make use of the associated private key
          *     (see leafPrivateKey).
          * </ul>
          */
        private String leafPrivateKeyPassphrase;

        /**
          * <ul>
          *   <li>Required.
          *   <li>X.509 certificate that must be registered in OCI IAM for the Object Storage Service
          *     Provider representing this compartment, before any API calls will be authorized. Must be
          *     created using the associated S2S leaf private key and passphrase.
          * </ul>
          */
        private String leafCertificate;

        /**
          * <ul>
          *   <li>Required.
          *   <li>Any intermediate certificates may be provided here, too.
          * </ul>
          */
        private String intermediateCertificate;

        /**
          * Constructor fixes the OCI tenant name and service instance name.
          */
        public CredentialStoreServiceLocalS2SOCICredentials(String tenantName, String serviceInstanceName)
        {
            // Stored as given, with no normalization or null check, unlike the region name in the
            // pod-level holder.
            this.tenantName = tenantName;
            this.serviceInstanceName = serviceInstanceName;
        }

        public String getS2SLeafPrivateKey()
        {
            return this.leafPrivateKey;
        }

        public String getS2SLeafPrivateKeyPassphrase()
        {
            return this.leafPrivateKeyPassphrase;
        }

        public String getS2SLeafCertificate()
        {
            return this.leafCertificate;
        }

        public String getS2SIntermediateCertificate()
        {
            return this.intermediateCertificate;
        }
    }

    /**
     * Holds an API private key and optional passphrase for one tenant's service instance, in place
     * of S2S leaf keys and certificates.
     */
    public static class CredentialStoreTenantOCICredentials
    {
        /**
          * <ul>
          *   <li>Required.
          *   <li>Used when ociPrivateKey is specified.
          * </ul>
          */
        private String tenantName;

        /**
          * <ul>
          *   <li>Required.
          *   <li>Used when ociPrivateKey is specified.
          * </ul>
          */
        private String serviceInstanceName;

        /**
          * The OCI API Private Key for the service instance.
          */
        private String privateKey;

        /**
          * <ul>
          *   <li>The pass-phrase for the private key.
          *   <li>This is allowed to be a zero length string, if there is no passphrase.
          * </ul>
          */
        private String privateKeyPassphrase;

        /**
         * Constructor fixes tenantName and serviceInstanceName
         */
        public CredentialStoreTenantOCICredentials(String tenantName, String serviceInstanceName)
        {
            this.tenantName = tenantName;
            this.serviceInstanceName = serviceInstanceName;
        }

        public String getOCIPrivateKey()
        {
            return this.privateKey;
        }

        public String getOCIPrivateKeyPassphrase()
        {
            return this.privateKeyPassphrase;
        }
    }

    /**
     * Resolves the tenant from the current thread, so it only works where TL_SERVICE_INSTANCE_ID
     * has been set; a missing value raises an error instead of returning false.
     */
    public static boolean hasClientForTenant()
        throws DataException
    {
        String tenantServiceID = (String) IdcThreadLocalUtils.get("TL_SERVICE_INSTANCE_ID");
        if (tenantServiceID == null) {
            throw new DataException("Tenant Service Instance ID not set on thread.");
        }

        return hasClientForTenant(tenantServiceID);
    }

    public static boolean hasClientForTenant(String tenantServiceID)
    {
        // Reads the map without taking SYNCHRONIZER; returns false both when no map exists yet and
        // when the tenant has no entry.
        return (m_sessionMap != null && m_sessionMap.containsKey(tenantServiceID));
    }

    /**
     * Thread-bound form of the release; the client returned by the overload is discarded here and
     * is not closed.
     */
    public static void releaseClientForTenant()
        throws DataException
    {
        String tenantServiceID = (String) IdcThreadLocalUtils.get("TL_SERVICE_INSTANCE_ID");
        if (tenantServiceID == null) {
            throw new DataException("Tenant Service Instance ID not set on thread.");
        }

        releaseClientForTenant(tenantServiceID);
    }

    public static ObjectStorageClient releaseClientForTenant(String tenantServiceID)
        throws DataException
    {
        ObjectStorageClient client = null;
        // Removing under the lock means two concurrent releases for the same tenant hand the
        // client to at most one caller; the other receives null.
        synchronized (SYNCHRONIZER) {
            if (m_sessionMap != null) {
                client = m_sessionMap.remove(tenantServiceID);
            }
        }

        // Null when the map does not exist or the tenant had no entry; otherwise the client is no
        // longer reachable through this class, only through the returned reference.
        return client;
    }

    /**
     * Uses the profile named DEFAULT inside the configuration file.
     */
    public static void setDefaultClient(String configurationFilePath, String regionName)
    {
        setDefaultClient(configurationFilePath, "DEFAULT", regionName);
    }

    public static void setDefaultClient(String configurationFilePath, String profile, String regionName)
    {
        // A new config with its constructor's defaults; the four-argument overload then supplies
        // any retry strategy it lacks.
        final ObjectStorageClientConfig config = new ObjectStorageClientConfig();
        setDefaultClient(configurationFilePath, profile, regionName, config);
    }

    public static void setDefaultClient(String configurationFilePath, String profile, String regionName,
                                        ObjectStorageClientConfig config)
    {
        try {
            // The configuration file and profile are read here, so a missing file or unknown
            // profile lands in the catch below before any disconnect, leaving the previous default
            // client in place.
            AuthenticationDetailsProvider provider = new ConfigFileAuthenticationDetailsProvider(
                    configurationFilePath, profile);
            setDefaultClient(provider, regionName, config);
        } catch (Exception e) {
            // The failure is printed and passed on to the caller.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public static void setDefaultClient(AuthenticationDetailsProvider provider, String region,
                                        ObjectStorageClientConfig config)
    {
        // The old client's session is closed before the new one is built, so if anything below
        // throws, getDefaultClient returns null rather than the old client.
        disconnectDefaultClient();

        // Only a missing strategy is built, so one supplied by the caller is kept; the default
        // HEAD/GET strategy uses the config's elapsed-time limit and retry count for those
        // requests.
        if (config.getRetryStrategyHeadGet() == null) {
            config.setRetryStrategyHeadGet(ObjectStorageRetryStrategyUtilities.buildHeadGetDefaultRetryStrategy(
                                                                           config.getMaxRestApiRetryElapsedTimeHeadGet(),
                                                                           config.getMaxRestApiRetriesHeadGet()));
        }

        // Same rule for PUT/POST: a caller-supplied strategy wins, otherwise one is built from the
        // config's PUT/POST elapsed-time limit and retry count.
        if (config.getRetryStrategyPutPost() == null) {
            config.setRetryStrategyPutPost(ObjectStorageRetryStrategyUtilities.buildPutPostDefaultRetryStrategy(
                                                                           config.getMaxRestApiRetryElapsedTimePutPost(),
                                                                           config.getMaxRestApiRetriesPutPost()));
        }

        // The config was modified above before being handed over, so the caller's config object
        // now also holds the filled-in strategies.
        m_defaultClient = new ObjectStorageClientImpl(provider, region, config, "default");
    }

    public static void disconnectDefaultClient()
    {

        // Only ObjectStorageClientImpl instances are closed and cleared; a default client of any
        // other ObjectStorageClient type stays set after this call.
        if (m_defaultClient != null && m_defaultClient instanceof ObjectStorageClientImpl) {
            ObjectStorageClientImpl clientImpl = (ObjectStorageClientImpl) m_defaultClient;
            clientImpl.closeSession();
            m_defaultClient = null;
        }
    }

    public static ObjectStorageClient getDefaultClient()
    {
        return m_defaultClient;
    }

    /**
     * Treats null and the empty string alike as missing; for example validateNonNull("t1", "",
     * "private key") throws with a message ending in [t1] : private key, while non-String values
     * are checked for null only.
     */
    private static void validateNonNull(String tenantServiceID, Object value, String description)
        throws DataException
    {
        if (value == null ||
            (value instanceof String &&
             ((String) value).length() == 0)) {
            throw new DataException(
                    "OCI Storage Service Connection Data for Tenant Unavailable [" + tenantServiceID + "] : " + description);
        }
    }

    /**
     * Returns a fixed release descriptor string and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 170843 $";
    }
}
