/*
 * Keeps a two-way lookup between ISO and Java encoding names, filled from result set rows that
 * hold the ISO name in column 0 and the Java name in column 1. Lookups return null for unknown
 * names.
 */
package com.zaltatro.filetransfer.common;

import java.util.Hashtable;
import java.util.Vector;

public class ClientIsoJavaEncodingMap
{

  public ClientIsoJavaEncodingMap()
  {
    m_javaToIso = new Hashtable();
    m_isoToJava = new Hashtable();
  }

  /**
   * Fills new tables and swaps them in only after every row is read, so each load replaces the old
   * mapping rather than merging into it.
   */
  public void load(PostResultSet rset)
  {
    Hashtable javaToIso = new Hashtable();
    Hashtable isoToJava = new Hashtable();
    for(int i = 0; i < rset.getNumRows(); i++)
    {
      Vector v = rset.getRowValues(i);
      if(v == null || v.size() <= 0)
        continue;
      String isoEncoding = (String)v.elementAt(0);
      String javaEncoding = (String)v.elementAt(1);
      // Rows with either name null or empty are skipped. A repeated name keeps the value from its
      // last row.
      if(javaEncoding != null && javaEncoding.length() > 0 && isoEncoding != null && isoEncoding.length() > 0)
      {
        javaToIso.put(javaEncoding, isoEncoding);
        isoToJava.put(isoEncoding, javaEncoding);
      }
    }

    m_javaToIso = javaToIso;
    m_isoToJava = isoToJava;
  }

  public String getIsoEncoding(String javaEncoding)
  {
    return (String)m_javaToIso.get(javaEncoding);
  }

  public String getJavaEncoding(String isoEncoding)
  {
    return (String)m_isoToJava.get(isoEncoding);
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

  protected Hashtable m_javaToIso;

  protected Hashtable m_isoToJava;
}
