/*
 * Stand-in for the host's subject callback: refresh is called when its subject has changed.
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class SubjectCallbackAdapter
{
  protected Workspace m_workspace;

  public void setWorkspace(Workspace ws)
  {
    m_workspace = ws;
  }

  public void refresh(String subject) throws DataException, ServiceException
  {
  }

  public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt)
  {
  }
}
