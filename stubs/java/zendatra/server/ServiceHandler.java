/*
 * Stand-in for the host's service handler: a class whose public methods serve as actions of the
 * services of the Service class it is registered for.
 */
package zendatra.server;

import zendatra.data.DataBinder;
import zendatra.data.Workspace;

public class ServiceHandler
{
  protected Service m_service;
  protected DataBinder m_binder;
  protected Workspace m_workspace;

  public void init(Service service)
  {
    m_service = service;
    m_binder = service.getBinder();
    m_workspace = service.getWorkspace();
  }
}
