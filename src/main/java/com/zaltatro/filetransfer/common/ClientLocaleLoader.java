/*
 * Sets up client locale data. readStringsFromData copies key/value pairs from the LocaleStrings
 * result set into a table. loadLocaleConfig hands that table to LocaleResources and builds the
 * shared encoding map.
 */
package com.zaltatro.filetransfer.common;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;

import java.util.Hashtable;
import java.util.Properties;

public class ClientLocaleLoader
{

  public ClientLocaleLoader()
  {
  }

  public static void loadLocaleConfig(Hashtable strings, Hashtable dateFormats, PostResultSet encodingMap)
      throws IdcParseException, ServiceException
  {
    // LocaleResources is initialised with empty properties before the strings are installed.
    LocaleResources.init(new Properties());
    LocaleResources.initStrings(strings);
    m_encodingMap = new ClientIsoJavaEncodingMap();
    m_encodingMap.load(encodingMap);
  }

  public static void readStringsFromData(Hashtable strings, PostData data)
      throws IdcParseException
  {
    PostResultSet drset = data.getResultSet("LocaleStrings");
    int keyIndex = drset.getColumnIndex("lcKey");
    int valIndex = drset.getColumnIndex("lcValue");
    // Walks every row from the first, and a repeated lcKey overwrites the earlier value.
    for(drset.first(); drset.isRowPresent(); drset.next())
    {
      String key = drset.getStringValue(keyIndex);
      String value = drset.getStringValue(valIndex);
      strings.put(key, value);
    }

  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

  /**
   * Stays null until loadLocaleConfig runs, and each call replaces it.
   */
  public static ClientIsoJavaEncodingMap m_encodingMap = null;

}
