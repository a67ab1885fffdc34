/*
 * Runs a named server service in the same thread on behalf of a background job's user. init builds
 * a single DataBinder from the secure environment, with the user set as REMOTE_USER and dUser.
 * Callers add their parameters to m_binder, call executeService, and then read the download stream
 * and custom HTTP headers from the public fields. The same binder is reused across calls, so
 * locals set earlier are still present later.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.common.DataStreamWrapper;
import zendatra.common.IdcDateFormat;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.serialize.HttpHeaders;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.util.Map;

public class BackgroundServiceExecutor
{
  protected Workspace m_ws = null;
  /**
   * When true the service runs through doUnsecuredRequestInternal instead of doRequestInternal.
   */
  private boolean m_callAsAdmin = false;
  public DataBinder m_binder = null;
  public DataStreamWrapper m_streamWrapper = null;
  public HttpHeaders m_customHttpHeaders = null;

  public BackgroundServiceExecutor(String user, Workspace ws)
  {
    init(user, ws, false);
  }

  public BackgroundServiceExecutor(String user, Workspace ws, boolean asAdmin)
  {
    init(user, ws, asAdmin);
  }

  private void init(String user, Workspace ws, boolean asAdmin)
  {
    m_binder = new DataBinder(SharedObjects.getSecureEnvironment());
    m_binder.setEnvironmentValue("REMOTE_USER", user);
    m_binder.putLocal("dUser", user);
    m_ws = ws;
    m_callAsAdmin = asAdmin;
  }

  public void executeService(String svcName)
      throws ServiceException
  {
    executeService(svcName, null);
  }

  public void executeService(String svcName, Map<String, Object> options)
      throws ServiceException
  {
    if (Report.m_verbose)
    {
      Report.trace("bulkactions", "background service: " + svcName + "; with binder: " + m_binder,
          null);
    }

    @SuppressWarnings("hiding")
    IdcDateFormat dateFormat = null;
    // "dateFormat" is the only option read, and its value is cast to IdcDateFormat.
    if ((options != null) && options.containsKey("dateFormat"))
    {
      dateFormat = (IdcDateFormat) options.get("dateFormat");
    }

    Service service = null;
    ServiceException se = null;
    try
    {
      service = ServiceManager.getInitializedService(svcName, m_binder, m_ws);
      service.setConditionVar("IsCORSProcessed", true);

      if (dateFormat != null)
      {
        // One format is used for parsing binder data, for locale formatting and for the service's
        // client format, and it is flagged as already determined.
        m_binder.m_blDateFormat = dateFormat;
        m_binder.m_localeDateFormat = dateFormat;
        m_binder.m_determinedDataDateFormat = true;
        service.setClientDateFormat(dateFormat);
      }
      m_binder.putLocal("IdcService", svcName);
      if (!m_callAsAdmin)
      {
        service.doRequestInternal();
      }
      else
      {
        service.doUnsecuredRequestInternal();
      }
      DataStreamWrapper streamWrapper = service.getDownloadStream(false);
      // A call that produces no stream leaves the previous value in place, so a stale stream from
      // an earlier call can remain.
      if (streamWrapper != null)
      {
        m_streamWrapper = streamWrapper;
      }
      if (service.getHttpImplementor() != null)
      {
        m_customHttpHeaders = ((ServiceHttpImplementor) service.getHttpImplementor()).m_customHttpHeaders;
      }
    }
    catch (Exception e)
    {
      // A ServiceException is rethrown unchanged; any other exception is wrapped, and only that
      // case sets se for the trace below.
      if (e instanceof ServiceException)
      {
        throw (ServiceException) e;
      }
      se = new ServiceException(e);
      throw se;
    }
    finally
    {
      if (service != null)
      {
        // Service cleanup and removal of the binder's temporary files happen on both success and
        // failure.
        service.clear();
      }
      m_binder.cleanUpTempFiles();
      if (Report.m_verbose)
      {
        Report.trace("bulkactions", "Results of service: " + svcName + "; binder: " + m_binder,
            se);
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
  }

}
