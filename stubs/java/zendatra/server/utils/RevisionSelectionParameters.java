/*
 * Stand-in for the host's revision selection request: the method (Latest, LatestReleased or
 * RevLabel) and, when given, the revision label and content ID to use instead of the binder's
 * dRevLabel and dDocName.
 */
package zendatra.server.utils;

public class RevisionSelectionParameters
{
  public String m_method;
  public String m_revLabel;
  public String m_docName;

  public RevisionSelectionParameters(String method, String revLabel, String docName)
  {
    m_method = method;
    m_revLabel = revLabel;
    m_docName = docName;
  }
}
