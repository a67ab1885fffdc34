/*
 * Stand-in for the object-storage library's instance-principal identity, which would be fetched
 * from the cloud instance's metadata service. No such service exists here and none is contacted:
 * build() refuses.
 */
package oracle.objectstorage.api.bmcauth.s2s.ip;

import java.net.URLStreamHandler;
import java.util.Map;

import zendatra.server.libserver.util.HttpURLConnectionClient;

public class S2SInstancePrincipalsAuthenticationProvider
{
  public static Builder builder()
  {
    return new Builder();
  }

  public static class Builder
  {
    protected String m_metadataServiceBaseUrl;

    public Builder urlStreamHandlers(URLStreamHandler http, URLStreamHandler https)
    {
      return this;
    }

    public Builder metadataServiceProxyOptions(HttpURLConnectionClient.CONNECTION_PROXY type,
      Map<String, Object> options)
    {
      return this;
    }

    public Builder metadataServiceBaseUrl(String url)
    {
      m_metadataServiceBaseUrl = url;
      return this;
    }

    public Builder useIMDSv2(Boolean isV2)
    {
      return this;
    }

    public Builder namespace(String namespace)
    {
      return this;
    }

    public Builder sessionKeySize(int bits)
    {
      return this;
    }

    public S2SInstancePrincipalsAuthenticationProvider build()
    {
      // build always throws in this stub, and the other setters ignore their arguments; the
      // library's builder instead fetches the identity from the instance metadata service.
      throw new IllegalStateException("Instance principals need the instance metadata service ("
        + ((m_metadataServiceBaseUrl == null) ? "default address" : m_metadataServiceBaseUrl)
        + "), which is not available here; use the user-key authentication strategy.");
    }
  }
}
