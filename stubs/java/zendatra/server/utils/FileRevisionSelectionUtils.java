/*
 * Stand-in for the host's revision selection, by the core queries over the Revisions table:
 * Latest (the highest revision), LatestReleased (the highest with dStatus RELEASED) or RevLabel
 * (the revision with the label dRevLabel) of the item dDocName.
 */
package zendatra.server.utils;

import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class FileRevisionSelectionUtils
{
  /** The query that selects the revision, by method. */
  protected static final Map<String, String> QUERIES = Map.of("Latest", "QlatestRevByName",
    "LatestReleased", "QlatestReleasedRevByName", "RevLabel", "QrevByLabel");

  /** Settles the method (default Latest) and puts it into the binder as RevisionSelectionMethod. */
  public static void computeDocumentRevisionMethod(DataBinder binder, ExecutionContext cxt,
    Workspace ws, RevisionSelectionParameters params) throws DataException
  {
    String method = (params.m_method == null || params.m_method.isEmpty()) ? "Latest" : params.m_method;
    if (!QUERIES.containsKey(method))
    {
      throw new DataException(LocaleUtils.encodeMessage("csRevisionSelectionMethodUnknown", null, method));
    }
    params.m_method = method;
    binder.putLocal("RevisionSelectionMethod", method);
  }

  /** Puts the dID of the selected revision into the binder. */
  public static void computeDocumentRevisionInfo(DataBinder binder, ExecutionContext cxt,
    Workspace ws, RevisionSelectionParameters params) throws DataException
  {
    DataBinder values = new DataBinder();
    values.putLocal("dDocName", (params.m_docName == null) ? binder.getLocal("dDocName") : params.m_docName);
    values.putLocal("dRevLabel", (params.m_revLabel == null) ? binder.getLocal("dRevLabel") : params.m_revLabel);
    ResultSet rs = ws.createResultSet(QUERIES.get(params.m_method), values);
    if (rs.isEmpty())
    {
      throw new DataException(LocaleUtils.encodeMessage("csUnableToFindRevision", null,
        values.getLocal("dDocName"), params.m_method));
    }
    binder.putLocal("dID", rs.getStringValueByName("dID"));
  }
}
