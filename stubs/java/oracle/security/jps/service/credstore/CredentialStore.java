/*
 * Stand-in for the security platform's credential store: password entries by map name and key,
 * kept in the properties file CredentialStoreFile (default <DataDir>/credentials.properties) as
 * <map>/<key>.name and <map>/<key>.password lines, read again by refresh(). Without a data folder
 * the entries stay in memory.
 */
package oracle.security.jps.service.credstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import zendatra.shared.SharedObjects;

public class CredentialStore
{
  protected final Properties m_entries = new Properties();
  protected boolean m_isLoaded;

  public synchronized void refresh() throws CredStoreException
  {
    m_entries.clear();
    File file = getFile();
    if (file != null && file.isFile())
    {
      try (InputStream in = new FileInputStream(file))
      {
        m_entries.load(in);
      }
      catch (IOException e)
      {
        throw new CredStoreException("Unable to read the credential store " + file, e);
      }
    }
    m_isLoaded = true;
  }

  public synchronized Credential getCredential(String map, String key) throws CredStoreException
  {
    load();
    String password = m_entries.getProperty(map + "/" + key + ".password");
    return (password == null) ? null
      : new PasswordCredential(m_entries.getProperty(map + "/" + key + ".name", ""), password.toCharArray());
  }

  public synchronized boolean containsCredential(String map, String key) throws CredStoreException
  {
    return getCredential(map, key) != null;
  }

  public synchronized void setCredential(String map, String key, Credential credential)
    throws CredStoreException
  {
    load();
    // Only PasswordCredential entries are accepted here, and any other Credential throws
    // ClassCastException, while the platform's credential store also keeps generic credentials.
    PasswordCredential pc = (PasswordCredential)credential;
    m_entries.setProperty(map + "/" + key + ".name", pc.getName());
    m_entries.setProperty(map + "/" + key + ".password", new String(pc.getPassword()));
    save();
  }

  public synchronized void deleteCredential(String map, String key) throws CredStoreException
  {
    load();
    m_entries.remove(map + "/" + key + ".name");
    m_entries.remove(map + "/" + key + ".password");
    save();
  }

  protected void load() throws CredStoreException
  {
    if (!m_isLoaded)
    {
      refresh();
    }
  }

  protected void save() throws CredStoreException
  {
    File file = getFile();
    if (file == null)
    {
      return;
    }
    try (OutputStream out = new FileOutputStream(file))
    {
      m_entries.store(out, "credential store");
    }
    catch (IOException e)
    {
      throw new CredStoreException("Unable to write the credential store " + file, e);
    }
  }

  protected File getFile()
  {
    String path = SharedObjects.getEnvironmentValue("CredentialStoreFile");
    String dataDir = SharedObjects.getEnvironmentValue("DataDir");
    if (path == null && dataDir != null)
    {
      path = new File(dataDir, "credentials.properties").getPath();
    }
    return (path == null) ? null : new File(path);
  }
}
