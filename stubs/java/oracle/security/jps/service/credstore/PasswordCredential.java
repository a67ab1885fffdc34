/*
 * Stand-in for the credential store's name and password entry.
 */
package oracle.security.jps.service.credstore;

public class PasswordCredential implements Credential
{
  protected final String m_name;
  protected final char[] m_password;

  public PasswordCredential(String name, char[] password)
  {
    m_name = name;
    m_password = password.clone();
  }

  public String getName()
  {
    return m_name;
  }

  public char[] getPassword()
  {
    return m_password.clone();
  }
}
