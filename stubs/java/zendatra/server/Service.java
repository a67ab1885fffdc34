/*
 * Stand-in for the host's service: it runs one request's actions (see ServiceData) against the
 * binder and workspace, with its handlers, and is the execution context of the filters it fires.
 */
package zendatra.server;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.PluginFilters;
import zendatra.shared.UserData;

public class Service implements ExecutionContext
{
  protected Workspace m_workspace;
  protected DataBinder m_binder;
  protected ServiceData m_serviceData;
  protected UserData m_userData;
  protected List<ServiceHandler> m_handlers = new ArrayList<>();
  protected Map<String, Object> m_cachedObjects = new ConcurrentHashMap<>();
  protected DataStreamWrapper m_downloadStream;
  protected Object m_returnValue;
  protected boolean m_logError = true;

  public void init(Workspace ws, OutputStream output, DataBinder binder, ServiceData data)
  {
    m_workspace = ws;
    m_binder = binder;
    m_serviceData = data;
  }

  public DataBinder getBinder()
  {
    return m_binder;
  }

  public Workspace getWorkspace()
  {
    return m_workspace;
  }

  public UserData getUserData()
  {
    return m_userData;
  }

  public void setUserData(UserData userData)
  {
    m_userData = userData;
  }

  public Object getCachedObject(String id)
  {
    return m_cachedObjects.get(id);
  }

  public void setCachedObject(String id, Object obj)
  {
    m_cachedObjects.put(id, obj);
  }

  public Object getReturnValue()
  {
    return m_returnValue;
  }

  public void setReturnValue(Object obj)
  {
    m_returnValue = obj;
  }

  /** Whether a failure of this request is written to the log. */
  public void setLogError(boolean logError)
  {
    m_logError = logError;
  }

  public DataStreamWrapper getDownloadStream(boolean isCreate)
  {
    return m_downloadStream;
  }

  public void setDownloadStream(DataStreamWrapper stream)
  {
    m_downloadStream = stream;
  }

  public int executeFilter(String hook) throws DataException, ServiceException
  {
    return PluginFilters.filter(hook, m_workspace, m_binder, this);
  }

  /** Runs the request and reports the outcome as StatusCode (0 or the error's) and StatusMessage. */
  public void doRequest()
  {
    try
    {
      doRequestInternal();
      m_binder.putLocal("StatusCode", "0");
    }
    catch (ServiceException e)
    {
      setStatus(e.m_errorCode, e.getMessage(), null);
    }
    catch (DataException | RuntimeException e)
    {
      setStatus(-1, e.getMessage(), e);
    }
  }

  protected void setStatus(int code, String message, Throwable t)
  {
    if (m_logError)
    {
      Report.error("services", m_serviceData.m_name + ": " + message, t);
    }
    m_binder.putLocal("StatusCode", Integer.toString(code));
    m_binder.putLocal("StatusMessage", message);
  }

  public void doRequestInternal() throws DataException, ServiceException
  {
    for (String action : m_serviceData.m_actions.split(";"))
    {
      String[] parts = action.trim().split(":", 4);
      if (parts[0].equals("java"))
      {
        invokeAction(parts[1]);
      }
      else if (parts[0].equals("select"))
      {
        ResultSet rs = m_workspace.createResultSet(parts[1], m_binder);
        if (parts.length > 3 && rs.isEmpty())
        {
          throw new ServiceException(parts[3]);
        }
        m_binder.addResultSet(parts[2], rs);
      }
      else if (parts[0].equals("execute"))
      {
        m_workspace.execute(parts[1], m_binder);
      }
      else if (!parts[0].isEmpty())
      {
        throw new ServiceException("Unknown action '" + action + "' in " + m_serviceData.m_name);
      }
    }
  }

  /** Calls the first handler (in search order), or else the service, with the public method. */
  protected void invokeAction(String methodName) throws DataException, ServiceException
  {
    List<Object> targets = new ArrayList<>(m_handlers);
    targets.add(this);
    for (Object target : targets)
    {
      Method method;
      try
      {
        method = target.getClass().getMethod(methodName);
      }
      catch (NoSuchMethodException e)
      {
        continue;
      }
      try
      {
        method.invoke(target);
        return;
      }
      catch (InvocationTargetException e)
      {
        Throwable cause = e.getCause();
        if (cause instanceof ServiceException)
        {
          throw (ServiceException)cause;
        }
        if (cause instanceof DataException)
        {
          throw (DataException)cause;
        }
        throw new ServiceException(methodName + " failed: " + cause, cause);
      }
      catch (IllegalAccessException e)
      {
        throw new ServiceException("Unable to call " + methodName, e);
      }
    }
    throw new ServiceException("No handler has the action method " + methodName);
  }
}
