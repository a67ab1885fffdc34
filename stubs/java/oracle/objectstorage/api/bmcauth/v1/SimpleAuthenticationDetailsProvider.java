/*
 * Stand-in for the object-storage library's user-key identity: tenancy, user, key fingerprint and
 * a PEM private key given as text or read from a file.
 */
package oracle.objectstorage.api.bmcauth.v1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;

public class SimpleAuthenticationDetailsProvider implements AuthenticationDetailsProvider
{
  protected String m_keyId;
  protected String m_privateKey;

  public static Builder builder()
  {
    return new Builder();
  }

  public String getKeyId()
  {
    return m_keyId;
  }

  public String getPrivateKeyPEM()
  {
    return m_privateKey;
  }

  public static class Builder
  {
    protected String m_tenantId;
    protected String m_userId;
    protected String m_fingerprint;
    protected String m_pem;
    protected String m_file;

    public Builder tenantId(String value)
    {
      m_tenantId = value;
      return this;
    }

    public Builder userId(String value)
    {
      m_userId = value;
      return this;
    }

    public Builder fingerprint(String value)
    {
      m_fingerprint = value;
      return this;
    }

    public Builder privateKeyPEMContents(String value)
    {
      m_pem = value;
      return this;
    }

    public Builder privateKeyFile(String value)
    {
      m_file = value;
      return this;
    }

    public Builder privateKeyPassphrase(String value)
    {
      // This stub drops the passphrase, so a key file encrypted with one is kept as read, while
      // the library uses the passphrase to decrypt such a key.
      return this;
    }

    /** Fails when an identity part is missing or the key is no PEM private key. */
    public SimpleAuthenticationDetailsProvider build() throws IOException
    {
      if (m_tenantId == null || m_userId == null || m_fingerprint == null)
      {
        throw new IllegalArgumentException("The tenancy, user and key fingerprint are required.");
      }
      String pem = (m_pem != null) ? m_pem
        : (m_file != null) ? new String(Files.readAllBytes(Paths.get(m_file)), StandardCharsets.US_ASCII) : null;
      if (pem == null || !pem.contains("-----BEGIN") || !pem.contains("PRIVATE KEY-----"))
      {
        throw new IllegalArgumentException("No PEM private key was given.");
      }
      SimpleAuthenticationDetailsProvider provider = new SimpleAuthenticationDetailsProvider();
      provider.m_keyId = m_tenantId + "/" + m_userId + "/" + m_fingerprint;
      provider.m_privateKey = pem;
      return provider;
    }
  }
}
