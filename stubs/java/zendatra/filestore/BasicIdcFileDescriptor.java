/*
 * Stand-in for the host's file descriptor. Properties (set when the store makes it): RenditionId
 * and RenditionId.path (primaryFile, alternateFile, webViewableFile or rendition:<flag>), dID,
 * dDocName, dRevisionID, dRevLabel, dSecurityGroup, dExtension (of this rendition), xStorageRule,
 * StorageType, path (the local file), originalData (the Parameters it was made from), and what the
 * storage rule's implementor adds. Cache values: what the store learnt (fileExists, fileSize,
 * lastModified, ...).
 */
package zendatra.filestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasicIdcFileDescriptor implements IdcFileDescriptor
{
  protected final Map<String, Object> m_properties = new ConcurrentHashMap<>();
  protected final Map<String, Object> m_cache = new ConcurrentHashMap<>();

  public Object get(String key)
  {
    return m_properties.get(key);
  }

  public String getProperty(String key)
  {
    Object value = m_properties.get(key);
    return (value == null) ? null : value.toString();
  }

  /** Sets a property; null removes it. */
  public void put(String key, Object value)
  {
    if (value == null)
    {
      m_properties.remove(key);
    }
    else
    {
      m_properties.put(key, value);
    }
  }

  public void putCacheValue(String key, String value)
  {
    if (value == null)
    {
      m_cache.remove(key);
    }
    else
    {
      m_cache.put(key, value);
    }
  }

  public Object getCacheObject(String key)
  {
    return m_cache.get(key);
  }

  public String getCacheProperty(String key)
  {
    Object value = m_cache.get(key);
    return (value == null) ? null : value.toString();
  }

  @Override
  public String toString()
  {
    return "descriptor " + getProperty("RenditionId") + " of dID " + getProperty("dID") + " (rule "
      + getProperty("xStorageRule") + ", path " + getProperty("path") + ")";
  }
}
