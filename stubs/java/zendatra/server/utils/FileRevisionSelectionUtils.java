/*
 * Stand-in for the host's revision selection over the core Revisions table: Latest (the highest
 * revision), LatestReleased (the highest with dStatus RELEASED) or RevLabel (the revision with the
 * label dRevLabel) of the item dDocName.
 */
package zendatra.server.utils;

import java.util.Arrays;
import java.util.List;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;

public class FileRevisionSelectionUtils
{
  protected static final List<String> METHODS = Arrays.asList("Latest", "LatestReleased", "RevLabel");

  /** Settles the method (default Latest) and puts it into the binder as RevisionSelectionMethod. */
  public static void computeDocumentRevisionMethod(DataBinder binder, ExecutionContext cxt,
    Workspace ws, RevisionSelectionParameters params) throws DataException
  {
    String method = (params.m_method == null || params.m_method.isEmpty()) ? "Latest" : params.m_method;
    if (!METHODS.contains(method))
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
    String docName = (params.m_docName == null) ? binder.getLocal("dDocName") : params.m_docName;
    String sql = "SELECT dID FROM Revisions WHERE dDocName = ?";
    DataResultSet rs;
    if (params.m_method.equals("RevLabel"))
    {
      String label = (params.m_revLabel == null) ? binder.getLocal("dRevLabel") : params.m_revLabel;
      rs = ws.createResultSetSQL(sql + " AND dRevLabel = ?", docName, label);
    }
    else
    {
      rs = ws.createResultSetSQL(sql + (params.m_method.equals("LatestReleased") ? " AND dStatus = 'RELEASED'" : "")
        + " ORDER BY dRevisionID DESC", docName);
    }
    if (rs.isEmpty())
    {
      throw new DataException(LocaleUtils.encodeMessage("csUnableToFindRevision", null, docName,
        params.m_method));
    }
    binder.putLocal("dID", rs.getStringValue(0));
  }
}
