/*
 * Stand-in for the host's folders service helpers: a service to act as a user outside a request,
 * and the folders framework object of a service.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.shared.UserData;

public class FoldersServiceUtils
{
  /** A service over the binder and workspace that runs no request of its own, for the user. */
  public static Service createDummyService(DataBinder binder, Workspace ws, UserData user)
    throws DataException, ServiceException
  {
    Service service = new FoldersService();
    ServiceData data = new ServiceData();
    data.m_name = "FLD_DUMMY";
    data.m_classID = FoldersService.class.getName();
    data.m_actions = "";
    service.init(ws, null, binder, data);
    service.initDelegatedObjects();
    service.setUserData(user);
    return service;
  }

  /** The service's folders framework object, made on first use. */
  public static BaseFolders getOrCreateBaseFoldersObject(Service service)
  {
    BaseFolders folders = (BaseFolders)service.getCachedObject("BaseFolders");
    if (folders == null)
    {
      folders = new BaseFolders(service);
      service.setCachedObject("BaseFolders", folders);
    }
    return folders;
  }
}
