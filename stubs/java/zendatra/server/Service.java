/*
 * Stand-in for the host's service: it runs one request's actions (see ServiceData) against the
 * binder and workspace, with its handlers, and is the execution context of the filters it fires.
 * ServiceManager sets a service up (init, then initDelegatedObjects: the handlers registered for
 * each class from Service down to its own, and the security, HTTP and script helpers).
 * doRequestInternal loads the user (REMOTE_USER) when none is set, checks that there is one, then
 * runs preActions, the actions and postActions (a failure sets StatusCode and StatusMessage);
 * doUnsecuredRequestInternal skips the check and marks the request unsecured (m_isUnsecured), so
 * that it passes every access check.
 * executeServiceSimple runs another service's actions in the same request, on the same binder
 * and user, as secured as the request. Condition variables live in the cached object
 * "ConditionVariables".
 */
package zendatra.server;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.PluginFilters;
import zendatra.shared.UserData;

public class Service extends ExecutionContextAdaptor
{
  protected static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");

  public Workspace m_workspace;
  public DataBinder m_binder;
  public ServiceData m_serviceData;
  public Action m_currentAction;
  protected OutputStream m_output;
  protected UserData m_userData;
  protected List<ServiceHandler> m_handlers = new ArrayList<>();
  protected DataStreamWrapper m_downloadStream;
  protected boolean m_logError = true;
  protected int m_privilege;
  protected boolean m_isUnsecured;
  protected Object m_controllingObject = this;
  protected SecurityImplementor m_securityImplementor;
  protected ServiceHttpImplementor m_httpImplementor;
  protected PageMerger m_pageMerger;
  /** The file store (DefaultFileStore provider) and its helpers, once the store has started. */
  public FileStoreProvider m_fileStore;
  public FileStoreUtils m_fileUtils;

  public void init(Workspace ws, OutputStream output, DataBinder binder, ServiceData data)
  {
    m_workspace = ws;
    m_output = output;
    m_binder = binder;
    m_serviceData = data;
    setCachedObject("ConditionVariables", new Properties());
    Provider fileStore = Providers.getProvider("DefaultFileStore");
    if (fileStore != null)
    {
      m_fileStore = (FileStoreProvider)fileStore.getProvider();
      m_fileUtils = new FileStoreUtils(m_fileStore);
    }
  }

  /** Creates the handlers and the helpers the service delegates to. */
  public void initDelegatedObjects() throws DataException, ServiceException
  {
    m_securityImplementor = new SecurityImplementor();
    m_httpImplementor = new ServiceHttpImplementor();
    m_pageMerger = new PageMerger(m_binder, this);
    createHandlersForService();
  }

  /** The handlers registered for each class from Service down to this service's own. */
  public void createHandlersForService() throws DataException, ServiceException
  {
    List<String> names = new ArrayList<>();
    for (Class<?> cl = getClass(); Service.class.isAssignableFrom(cl); cl = cl.getSuperclass())
    {
      names.add(0, cl.getSimpleName());
    }
    for (String name : names)
    {
      createHandlers(name);
    }
  }

  /** Adds the handlers registered under name (ServiceHandlers serviceName) that are not there yet. */
  public void createHandlers(String name) throws DataException, ServiceException
  {
    for (String handlerClass : ServiceManager.getHandlerClasses(name))
    {
      if (getHandler(handlerClass.substring(handlerClass.lastIndexOf('.') + 1)) == null)
      {
        ServiceHandler handler = (ServiceHandler)ServiceManager.create(handlerClass);
        handler.init(this);
        m_handlers.add(handler);
      }
    }
  }

  /** The handler of that simple class name, or null. */
  public Object getHandler(String name)
  {
    for (ServiceHandler handler : m_handlers)
    {
      if (handler.getClass().getSimpleName().equals(name))
      {
        return handler;
      }
    }
    return null;
  }

  public DataBinder getBinder()
  {
    return m_binder;
  }

  public Workspace getWorkspace()
  {
    return m_workspace;
  }

  public OutputStream getOutput()
  {
    return m_output;
  }

  public ServiceData getServiceData()
  {
    return m_serviceData;
  }

  public Action getCurrentAction()
  {
    return m_currentAction;
  }

  /** The service that started this one with executeServiceSimple, else this service. */
  public Object getControllingObject()
  {
    return m_controllingObject;
  }

  public UserData getUserData()
  {
    return m_userData;
  }

  public void setUserData(UserData userData)
  {
    m_userData = userData;
  }

  public SecurityImplementor getSecurityImplementor()
  {
    return m_securityImplementor;
  }

  public HttpImplementor getHttpImplementor()
  {
    return m_httpImplementor;
  }

  public PageMerger getPageMerger()
  {
    return m_pageMerger;
  }

  /** The privilege (bits 1 read, 2 write, 4 delete, 8 admin) the request has on its item. */
  public int getPrivilege()
  {
    return m_privilege;
  }

  public void setPrivilege(int privilege)
  {
    m_privilege = privilege;
  }

  public void setConditionVar(String name, boolean value)
  {
    ((Properties)getCachedObject("ConditionVariables")).put(name, value ? "1" : "0");
  }

  public boolean isConditionVarTrue(String name)
  {
    return StringUtils.convertToBool(((Properties)getCachedObject("ConditionVariables")).getProperty(name), false);
  }

  /** The stand-in sends every reply the same way, so the flags change nothing. */
  public void setSendFlags(boolean isSendData, boolean isSendResultSets)
  {
  }

  /** Whether a failure of this request is written to the log. */
  public void setLogError(boolean logError)
  {
    m_logError = logError;
  }

  /** The user's date format: the binder's, else the system's (cached as "UserDateFormat"). */
  public void initLocale(boolean isForce)
  {
    if (isForce || getCachedObject("UserDateFormat") == null)
    {
      setClientDateFormat((m_binder.m_blDateFormat == null) ? LocaleResources.m_systemDateFormat
        : m_binder.m_blDateFormat);
    }
  }

  public void setClientDateFormat(IdcDateFormat format)
  {
    setCachedObject("UserDateFormat", format);
  }

  /** Turns the encoded StatusMessage into text and marks the binder localizedForResponse. */
  public void localizeBinder()
  {
    String msg = m_binder.getLocal("StatusMessage");
    if (msg != null && msg.startsWith("!"))
    {
      m_binder.putLocal("StatusMessageKey", msg);
      m_binder.putLocal("StatusMessage", LocaleResources.localizeMessage(msg, this));
    }
    m_binder.putLocal("localizedForResponse", "1");
  }

  public DataStreamWrapper getDownloadStream(boolean isCreate)
  {
    if (m_downloadStream == null && isCreate)
    {
      m_downloadStream = new DataStreamWrapper();
    }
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

  /** Throws a ServiceException with msg (and the cause's message after it). */
  public void createServiceException(Throwable t, String msg) throws ServiceException
  {
    createServiceExceptionEx(t, msg, -1);
  }

  public void createServiceExceptionEx(Throwable t, String msg, int code) throws ServiceException
  {
    String causeMsg = (t == null) ? null : (t.getMessage() == null) ? t.toString() : t.getMessage();
    String message = (msg == null) ? causeMsg : LocaleUtils.appendMessage(msg, causeMsg);
    if (code == -1 && t instanceof ServiceException)
    {
      code = ((ServiceException)t).m_errorCode;
    }
    ServiceException se = new ServiceException(message, t);
    se.m_errorCode = code;
    throw se;
  }

  /** Ends the request: drops its handlers and cached objects. */
  public void clear()
  {
    m_handlers.clear();
    m_cachedObjects.clear();
    setCachedObject("ConditionVariables", new Properties());
  }

  /** Runs the request and reports the outcome as StatusCode (0 or the error's) and StatusMessage. */
  public void doRequest()
  {
    try
    {
      doRequestInternal();
      m_binder.putLocal("StatusCode", "0");
    }
    catch (DataException | ServiceException | RuntimeException e)
    {
      // doRequestInternal has set StatusCode and StatusMessage
    }
  }

  /** StatusMessage is the message's text; StatusMessageKey keeps an encoded message. */
  protected void setStatus(int code, String message, Throwable t)
  {
    String text = LocaleResources.localizeMessage(message, this);
    if (m_logError)
    {
      Report.error("services", m_serviceData.m_name + ": " + text, t);
    }
    m_binder.putLocal("StatusCode", Integer.toString(code));
    m_binder.putLocal("StatusMessage", text);
    if (message != null && message.startsWith("!"))
    {
      m_binder.putLocal("StatusMessageKey", message);
    }
  }

  /** A failure leaves StatusCode (the error's) and StatusMessage in the binder, then goes on up. */
  public void doRequestInternal() throws DataException, ServiceException
  {
    try
    {
      loadUser();
      globalSecurityCheck();
      runActions();
    }
    catch (ServiceException e)
    {
      setStatus(e.m_errorCode, e.getMessage(), null);
      throw e;
    }
    catch (DataException | RuntimeException e)
    {
      setStatus(-1, e.getMessage(), e);
      throw e;
    }
  }

  /** As doRequestInternal, without any access check (the caller runs it as itself). */
  public void doUnsecuredRequestInternal() throws DataException, ServiceException
  {
    m_isUnsecured = true;
    loadUser();
    runActions();
  }

  protected void runActions() throws DataException, ServiceException
  {
    preActions();
    doActions();
    postActions();
  }

  /** Without a user, the user named by REMOTE_USER (then dUser) is loaded. */
  protected void loadUser() throws ServiceException
  {
    if (m_userData == null)
    {
      String name = m_binder.getEnvironmentValue("REMOTE_USER");
      name = (name == null || name.isEmpty()) ? m_binder.getLocal("dUser") : name;
      if (name != null && !name.isEmpty())
      {
        m_securityImplementor.loadUserData(name, this, m_binder);
      }
    }
  }

  /**
   * A request runs for a user (loaded from REMOTE_USER, then dUser, when none is set);
   * preValidateSecurityPrivilege may raise the service's privilege.
   */
  public void globalSecurityCheck() throws DataException, ServiceException
  {
    loadUser();
    executeFilter("preValidateSecurityPrivilege");
    if (m_userData == null)
    {
      throw new ServiceException(-20, LocaleUtils.encodeMessage("csUserNotLoggedIn", null,
        m_serviceData.m_name));
    }
  }

  public void preActions() throws ServiceException
  {
  }

  public void postActions() throws ServiceException
  {
  }

  /** Runs the service definition's actions in order (see ServiceData). */
  public void doActions() throws DataException, ServiceException
  {
    String actions = (m_serviceData.m_actions == null) ? "" : m_serviceData.m_actions;
    for (String text : actions.split(";"))
    {
      if (text.trim().isEmpty())
      {
        continue;
      }
      Action action = new Action(text.trim());
      m_currentAction = action;
      if (action.m_type.equals("java"))
      {
        invokeAction(action.m_function);
      }
      else if (action.m_type.equals("select"))
      {
        ResultSet rs = m_workspace.createResultSet(action.m_function, m_binder);
        if (action.getNumParams() > 1 && rs.isEmpty())
        {
          throw new ServiceException(action.getParamAt(1));
        }
        m_binder.addResultSet(action.getParamAt(0), rs);
      }
      else if (action.m_type.equals("execute"))
      {
        m_workspace.execute(action.m_function, m_binder);
      }
      else if (action.m_type.equals("filter"))
      {
        executeFilter(action.m_function);
      }
      else
      {
        throw new ServiceException("Unknown action '" + text + "' in " + m_serviceData.m_name);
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

  /**
   * Runs the service name's actions now, in this request: same binder, workspace and user; the
   * other service's download stream, when it sets one, becomes this one's.
   */
  public void executeServiceSimple(String name) throws DataException, ServiceException
  {
    ServiceData data = ServiceManager.getService(name);
    if (data == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
    }
    Service service = ServiceManager.createService(data.m_classID, m_workspace, m_output, m_binder, data);
    service.m_userData = m_userData;
    service.m_controllingObject = m_controllingObject;
    service.m_privilege = m_privilege;
    service.m_isUnsecured = m_isUnsecured;
    service.setCachedObject("ConditionVariables", getCachedObject("ConditionVariables"));
    service.initDelegatedObjects();
    service.loadUser();
    service.runActions();
    if (service.m_downloadStream != null)
    {
      m_downloadStream = service.m_downloadStream;
    }
  }

  /**
   * Runs the data source named by dataSource (a row of the shared DataSources table: name,
   * queryStr, parameters; $name$ in the SQL is the binder value) into the result set resultName
   * (default: the data source name): from row startRow (0), at most MaxQueryRows rows when given.
   * copyAborted tells whether rows were left after them, nextRow where the next page starts.
   */
  public void createResultSetSQL() throws DataException, ServiceException
  {
    String dataSource = m_binder.getLocal("dataSource");
    String[] def = DataUtils.lookupDataSource(dataSource);
    Matcher m = VARIABLE.matcher(def[0]);
    StringBuffer sql = new StringBuffer();
    while (m.find())
    {
      String value = m_binder.getAllowMissing(m.group(1));
      m.appendReplacement(sql, Matcher.quoteReplacement((value == null) ? "" : value));
    }
    m.appendTail(sql);
    String[] params = def[1].trim().isEmpty() ? new String[0] : def[1].trim().split("[\\s,]+");
    for (int i = 0; i < params.length; i++)
    {
      params[i] = m_binder.getAllowMissing(params[i]);
    }
    DataResultSet all = m_workspace.createResultSetSQL(sql.toString(), params);
    int startRow = NumberUtils.parseInteger(m_binder.getLocal("startRow"), 0);
    int maxRows = NumberUtils.parseInteger(m_binder.getLocal("MaxQueryRows"), -1);
    all.first();
    all.skip(startRow);
    DataResultSet page = new DataResultSet();
    page.copyFilteredEx(all, null, (maxRows < 0) ? null : page.createMaxNumResultSetFilter(maxRows), false);
    String resultName = m_binder.getLocal("resultName");
    m_binder.addResultSet((resultName == null || resultName.isEmpty()) ? dataSource : resultName, page);
    m_binder.putLocal("copyAborted", all.isRowPresent() ? "1" : "0");
    m_binder.putLocal("nextRow", Integer.toString(startRow + page.getNumRows()));
  }
}
