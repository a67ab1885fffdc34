/*
 * Bundles a file's FileInfo with a list of package files and string properties. The constructor
 * always creates an empty list and empty properties, while m_info stays null until it is set.
 */
package com.zaltatro.filetransfer.common;

import com.zaltatro.commondlg.FileInfo;

import java.util.Properties;
import java.util.Vector;

public class FileData
{

  public FileData()
  {
    m_packageFiles = null;
    m_info = null;
    m_props = null;
    m_packageFiles = new Vector();
    m_props = new Properties();
  }

  public String getProperty(String key)
  {
    return m_props.getProperty(key);
  }

  public void putProperty(String key, String val)
  {
    m_props.put(key, val);
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

  public Vector m_packageFiles;

  public FileInfo m_info;

  public Properties m_props;
}
