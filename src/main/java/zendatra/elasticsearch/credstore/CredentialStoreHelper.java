/*
 * Stores, reads and deletes password credentials, each addressed by a map name and key, in the
 * store held by CredentialStoreManager's shared instance. Reads run inside a privileged action and
 * return null on any failure. A save deletes any existing entry and then writes a new one. Save
 * and delete failures are traced with the key and rethrown wrapped in ServiceException.
 */
package zendatra.elasticsearch.credstore;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

import java.security.AccessController;
import java.security.PrivilegedAction;

import oracle.security.jps.service.credstore.CredentialFactory;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

public class CredentialStoreHelper {
    /**
     * This method is used to read specific credentials from credential store
     *
     * @return PasswordCredential
     */

    public static PasswordCredential readCredentialStore(final String mapName, final String key) {
        // doPrivileged checks store access against this class's own permissions rather than those
        // of every caller on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<PasswordCredential>() {
            @Override
            public PasswordCredential run() {
                PasswordCredential cred = null;
                try {
                    CredentialStore credStore;
                    credStore = CredentialStoreManager.getInstance().getStore();
                    // The entry must be a PasswordCredential; any other type throws
                    // ClassCastException, which is caught below and yields null.
                    cred = (PasswordCredential) credStore.getCredential(mapName, key);
                } catch (Exception ex) {
                    // Every failure, including a failure to get the store itself, is printed and
                    // swallowed, so callers only ever see null and cannot tell it from a missing
                    // entry.
                    ex.printStackTrace();
                }
                return cred;
            }
        });

    }
    
    public static void saveCredential(final String mapName, final String key, final String name, final String password) throws ServiceException, DataException {
        try {
            CredentialStore credStore = CredentialStoreManager.getInstance().getStore();
            PasswordCredential pc = (PasswordCredential) credStore.getCredential(mapName, key);

            // Deleting first makes a save a full replace: saving key "x" twice leaves only the
            // second name and password.
            if (credStore.containsCredential(mapName, key)) {
                Report.trace("elasticsearch", "Credential already present. Deleting : " + key, null);
                credStore.deleteCredential(mapName, key);
            }

            // A null password throws NullPointerException here, which the catch below turns into a
            // ServiceException.
            pc = CredentialFactory.newPasswordCredential(name, password.toCharArray());

            credStore.setCredential(mapName, key, pc);
            Report.trace("elasticsearch", "Saved Credential : " + key, null);
        } catch (Exception ex) {
            // The trace names only the key, never the password.
            Report.trace("elasticsearch", "Error while saving/updating credentials : " + key, null);
            throw new ServiceException(ex);
        }
    }
    
    public static void deleteCredential(final String mapName, final String key) throws ServiceException, DataException {
        try {
            CredentialStore credStore = CredentialStoreManager.getInstance().getStore();
            PasswordCredential pc = (PasswordCredential) credStore.getCredential(mapName, key);

            // Deleting a key that is not present does nothing and is not an error.
            if (credStore.containsCredential(mapName, key)) {
                Report.trace("elasticsearch", "Deleting Credential : " + key, null);
                credStore.deleteCredential(mapName, key);
            }

        } catch (Exception ex) {
            Report.trace("elasticsearch", "Error while deleting credentials : " + key, null);
            throw new ServiceException(ex);
        }
    }


    /** 
     * Setup release strings.
     */
    public static Object idcVersionInfo(Object environment) { 
        // Returns a fixed release descriptor; the environment argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $"; 
    }
}
