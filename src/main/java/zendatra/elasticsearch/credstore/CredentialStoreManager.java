/*
 * Looks up one CredentialStore from the default JpsContext, creates it on the first getInstance
 * call and reuses it for every later call. If the lookup throws JpsException, no instance is kept,
 * so the next getInstance call tries again.
 */
package zendatra.elasticsearch.credstore;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredentialStore;

public class CredentialStoreManager {
    private static CredentialStoreManager sInstance;
    private CredentialStore store;

    /**
     * Initialize credential store
     */
    private CredentialStoreManager() throws JpsException {
        try {
            JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
            JpsContext ctx = ctxFactory.getContext();
            // The store is set only here and never reassigned, so all callers share the same store
            // object.
            store = (CredentialStore) ctx.getServiceInstance(CredentialStore.class);
        } catch (JpsException jpse) {
            // The exception is rethrown unchanged, so getInstance fails and sInstance is left
            // null.
            throw jpse;
        }
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static CredentialStoreManager getInstance() throws JpsException {
        // If the constructor throws, the assignment never happens and a later call repeats the
        // lookup.
        if (null == sInstance) {
            sInstance = new CredentialStoreManager();
        }
        return sInstance;
    }

    public CredentialStore getStore() {
        return this.store;
    }

    /** 
     * Setup release strings.
     */
    public static Object idcVersionInfo(Object environment) { 
        // Returns a fixed release descriptor; the environment argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 169681 $"; 
    }
}
