/*
 * Sets up background-job processing once the server's services have loaded, and ignores every
 * other filter event. On that event it initializes BackgroundJobManager, then starts a
 * BackgroundJobPoller thread. It then registers a daily scheduled maintenance task and creates the
 * document type and security group used for bulk archives. It always returns 0.
 */
package zendatra.backgroundjobs;

import zendatra.backgroundjobs.thread.BackgroundJobManager;
import zendatra.backgroundjobs.thread.BackgroundJobPoller;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.shared.FilterImplementor;

public class BackgroundJobsFilter implements FilterImplementor
{
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    if (cxt != null)
    {
      Object param = cxt.getCachedObject("filterParameter");
      // Only a String filter parameter can trigger setup; any other value falls through to the
      // final return.
      if (param != null && param instanceof String)
      {
        if (param.equals("extraAfterServicesLoadInit"))
        {
          // The manager is initialized before the poller thread is started, so the poller never
          // starts ahead of it.
          BackgroundJobManager.init();

          BackgroundJobPoller poller = new BackgroundJobPoller();
          poller.setName("BackgroundJobPoller");
          // A daemon thread does not keep the JVM alive when the server shuts down.
          poller.setDaemon(true);
          poller.start();

          // set up the BackgroundJobMaintenance scheduled job
          DataBinder sjData = new DataBinder();
          // These locals describe the recurring task: it runs every day ("1d") and executes the
          // BACKGROUND_JOB_MAINTENANCE command.
          sjData.putLocal("dSjName", "BackgroundJobMaintenance");
          sjData.putLocal("dSjInitUser", "sysadmin");
          sjData.putLocal("dSjCategory", "BulkJobMaintenance");
          sjData.putLocal("dSjDescription", "Maintain BackgroundJobs table.");
          sjData.putLocal("dSjQueueType", "L");
          sjData.putLocal("dSjInterval", "1d");
          sjData.putLocal("dSjType", "R");
          sjData.putLocal("sjCommand", "BACKGROUND_JOB_MAINTENANCE");
          // This runs on every startup, so the storage call is handed the full task description
          // each time rather than a stored id.
          ScheduledJobManager.getStorage(ws).checkOrAddTask(sjData, ws, cxt, 0);
          
          // The archive document type and security group are prepared here, before any bulk
          // archive job has to store its output.
          BackgroundJobUtils.createDocTypeForBulkArchive(ws);
          BackgroundJobUtils.createSecurityGroupForBulkArchive(ws);
          
        }
      }
    }
    
    return 0;
  }

  //lint -esym(715,arg) -esym(818,arg)
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173711 $";
  }

}
