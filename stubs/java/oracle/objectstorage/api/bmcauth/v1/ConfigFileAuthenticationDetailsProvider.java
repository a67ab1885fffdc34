/*
 * Stand-in for the object-storage library's identity read from a configuration file: a profile
 * section ([DEFAULT]) with user, fingerprint, tenancy, key_file and pass_phrase lines.
 */
package oracle.objectstorage.api.bmcauth.v1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;

/**
 * Reads the key=value lines under the [profile] header and builds the signing identity from the
 * tenancy, user, fingerprint, key_file and pass_phrase values, passing null for any key that is
 * missing; "user = abc" gives user "abc", and for a key repeated in the section, its last value
 * wins.
 */
public class ConfigFileAuthenticationDetailsProvider implements AuthenticationDetailsProvider
{
  protected final SimpleAuthenticationDetailsProvider m_provider;

  public ConfigFileAuthenticationDetailsProvider(String configFilePath, String profile)
    throws IOException
  {
    Map<String, String> values = new HashMap<>();
    String section = null;
    for (String line : Files.readAllLines(Paths.get(configFilePath), StandardCharsets.UTF_8))
    {
      line = line.trim();
      int eq = line.indexOf('=');
      if (line.startsWith("[") && line.endsWith("]"))
      {
        section = line.substring(1, line.length() - 1).trim();
      }
      else if (eq > 0 && profile.equals(section))
      {
        values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
    m_provider = SimpleAuthenticationDetailsProvider.builder().tenantId(values.get("tenancy"))
      .userId(values.get("user")).fingerprint(values.get("fingerprint"))
      .privateKeyFile(values.get("key_file")).privateKeyPassphrase(values.get("pass_phrase")).build();
  }

  public String getKeyId()
  {
    return m_provider.getKeyId();
  }

  public String getPrivateKeyPEM()
  {
    return m_provider.getPrivateKeyPEM();
  }
}
