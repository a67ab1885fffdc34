/*
 * Stand-in for the host's service registry: service definitions by name and handler classes by
 * the simple name of the Service class they serve, in search order.
 */
package zendatra.server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ClassHelper;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class ServiceManager
{
  protected static Map<String, ServiceData> s_services = new ConcurrentHashMap<>();
  /** Per Service class: rows of { handler class, search order }, sorted by search order. */
  protected static Map<String, List<String[]>> s_handlers = new ConcurrentHashMap<>();

  public static void registerService(ServiceData data)
  {
    s_services.put(data.m_name, data);
  }

  public static synchronized void registerHandler(String serviceClass, String handlerClass,
    int searchOrder)
  {
    List<String[]> list = new ArrayList<>(s_handlers.getOrDefault(serviceClass, new ArrayList<>()));
    list.add(new String[] { handlerClass, Integer.toString(searchOrder) });
    list.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
    s_handlers.put(serviceClass, list);
  }

  public static ServiceData getService(String name)
  {
    return s_services.get(name);
  }

  /** The handler classes registered for the Service class name, in search order. */
  public static List<String> getHandlerClasses(String serviceClass)
  {
    List<String> classes = new ArrayList<>();
    for (String[] handler : s_handlers.getOrDefault(serviceClass, new ArrayList<>()))
    {
      classes.add(handler[0]);
    }
    return classes;
  }

  /** The service, set up (handlers and helpers created) to run on the binder. */
  public static Service getInitializedService(String name, DataBinder binder, Workspace ws)
    throws DataException, ServiceException
  {
    ServiceData data = getService(name);
    if (data == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
    }
    Service service = createService(data.m_classID, ws, null, binder, data);
    service.initDelegatedObjects();
    return service;
  }

  /** A new service of the class, initialized with the binder (handlers not created yet). */
  public static Service createService(String classID, Workspace ws, OutputStream output,
    DataBinder binder, ServiceData data) throws ServiceException
  {
    // A definition without a class runs on the plain Service.
    Service service = (Service)create((classID == null) ? Service.class.getName() : classID);
    service.init(ws, output, binder, data.copy());
    return service;
  }

  protected static Object create(String className) throws ServiceException
  {
    ClassHelper helper = new ClassHelper();
    helper.init(className);
    return helper.m_obj;
  }
}
