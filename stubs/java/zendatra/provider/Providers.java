/*
 * Stand-in for the host's provider registry: the start registers SystemDatabase (the Workspace)
 * and DefaultFileStore (the file store) by name (case ignored).
 */
package zendatra.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.data.Workspace;

public class Providers
{
  protected static final Map<String, Provider> s_providers = new ConcurrentHashMap<>();

  public static void addProvider(Provider provider)
  {
    s_providers.put(provider.getName().toLowerCase(), provider);
  }

  public static Provider getProvider(String name)
  {
    return s_providers.get(name.toLowerCase());
  }

  /** Hands back the database connections the current thread holds. */
  public static void releaseConnections()
  {
    for (Provider provider : s_providers.values())
    {
      if (provider.getProvider() instanceof Workspace)
      {
        ((Workspace)provider.getProvider()).releaseConnection();
      }
    }
  }
}
