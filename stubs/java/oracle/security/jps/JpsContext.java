/*
 * Stand-in for the security platform's context: its one service here is the local credential
 * store.
 */
package oracle.security.jps;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContext
{
  protected final CredentialStore m_credentialStore = new CredentialStore();

  public <T> T getServiceInstance(Class<T> serviceClass) throws JpsException
  {
    if (serviceClass.isInstance(m_credentialStore))
    {
      return serviceClass.cast(m_credentialStore);
    }
    throw new JpsException("No service " + serviceClass.getName() + " in this context.");
  }
}
