/*
 * Stand-in for the host's index design: the fields of a search collection (name -> FieldInfo),
 * their design properties (name -> Properties: baseTable, relColumn, ...) and the security fields
 * (names) that the index adds zone sections for.
 */
package zendatra.shared;

import java.util.Hashtable;
import java.util.Vector;

public class IndexerCollectionData
{
  public Hashtable m_fieldInfos = new Hashtable();
  public Hashtable m_fieldDesignMap = new Hashtable();
  public Vector m_securityInfos = new Vector();
}
