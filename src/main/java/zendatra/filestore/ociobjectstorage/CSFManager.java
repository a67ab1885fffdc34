/*
 * Looks up username/password credentials in the JPS credential store under one fixed map name. A
 * shared JpsContext is created on first use and supplies the CredentialStore. Each lookup
 * refreshes the store and reads the entry inside a privileged block. Store and context failures
 * come back as unchecked RuntimeExceptions, and an entry that is not a password credential yields
 * null.
 */
package zendatra.filestore.ociobjectstorage;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

public class CSFManager {

  /**
   * CREDENTIAL STORE MAP NAME
   */
  final static public String MAPNAME = "oracle.cec.service";
   
  // Singleton instance
  private static JpsContext jpsContext;
  
  /**
   * Singleton method to aquire handle to jps context for credential store.
   * 
   * @return a JpsContext instance
   * @throws JpsException if there are issues retrieving the JpsContext
   */
  private synchronized static JpsContext getContext() throws JpsException {
    // Because the method is synchronized, the null check and the assignment happen together, so
    // concurrent first callers create only one context.
    if (jpsContext == null) {
      JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
      jpsContext = ctxFactory.getContext();
    }
    return jpsContext;
  }
  
  /**
   * Retrieve a username/password credential given the alias value.
   * 
   * @param csfKey the alias key to be used to fetch both the username and password
   * 
   * @return a PasswordCredential instance containing the username/password credential entry
   */
  public static PasswordCredential getCSFCredential(final String csfKey) {
    PasswordCredential pwdCred = null;
    
    try {
      
      final CredentialStore cs = getContext().getServiceInstance(CredentialStore.class);
      
      Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential> () {
        @Override
        public Credential run() throws CredStoreException {
          // The store is refreshed before every read, so changes made since the previous lookup
          // are seen.
          cs.refresh();
          return cs.getCredential(MAPNAME, csfKey);
        }
      }, null);
      
      // A missing alias or a non-password entry leaves pwdCred null, so callers must check the
      // result.
      if (cred instanceof PasswordCredential) {
        // If the credential under current map is username/password credential, 
        // return a PasswordCredential instance.
        pwdCred = (PasswordCredential) cred;
      }
    
    }catch (PrivilegedActionException e) {
      // run only declares CredStoreException, so the cast holds and its cause is rethrown
      // unchecked.
      CredStoreException ce = (CredStoreException) e.getException();
      throw new RuntimeException(ce);
    }catch (JpsException e) {
      throw new RuntimeException(e);
    }
    
    return pwdCred;
  }
  
  public static Object idcVersionInfo(Object o)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 170843 $";
  }  
}
