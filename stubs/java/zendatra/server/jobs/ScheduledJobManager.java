/*
 * Stand-in for the host's scheduled-job manager: jobs are rows of the ScheduledJobs table (see
 * ScheduledJobStorage); a daemon thread, started by the first getStorage, looks once a minute for
 * jobs whose interval (dSjInterval: a number and s, m, h or d, e.g. "1d") has passed since their
 * last run and runs each one's service (sjCommand) as its user (dSjInitUser).
 */
package zendatra.server.jobs;

import java.util.Date;

import zendatra.common.DateUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

public class ScheduledJobManager
{
  protected static final long CHECK_INTERVAL_MS = 60000;
  protected static Thread s_runner;

  public static synchronized ScheduledJobStorage getStorage(Workspace ws)
  {
    if (s_runner == null)
    {
      s_runner = new Thread(() -> runJobs(ws), "ScheduledJobManager");
      s_runner.setDaemon(true);
      s_runner.start();
    }
    return new ScheduledJobStorage();
  }

  protected static void runJobs(Workspace ws)
  {
    while (true)
    {
      try
      {
        Thread.sleep(CHECK_INTERVAL_MS);
        DataResultSet jobs = new DataResultSet();
        jobs.copy(ws.createResultSet("QscheduledJobs", null));
        for (jobs.first(); jobs.isRowPresent(); jobs.next())
        {
          if (isDue(jobs.getStringValueByName("dSjLastRun"), jobs.getStringValueByName("dSjInterval")))
          {
            runJob(ws, jobs.getStringValueByName("dSjName"), jobs.getStringValueByName("sjCommand"),
              jobs.getStringValueByName("dSjInitUser"));
          }
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Exception e)
      {
        Report.error("scheduledjobs", "Unable to run the scheduled jobs", e);
      }
    }
  }

  protected static boolean isDue(String lastRun, String interval) throws DataException, ParseStringException
  {
    Date last = LocaleResources.m_odbcFormat.parseDate(lastRun.substring(0, 19));
    return last.getTime() + DateUtils.parseTime(interval) <= System.currentTimeMillis();
  }

  protected static void runJob(Workspace ws, String name, String command, String user) throws Exception
  {
    DataBinder binder = new DataBinder(SharedObjects.getSecureEnvironment());
    binder.putLocal("dSjName", name);
    ws.execute("UscheduledJobLastRun", binder);
    binder.putLocal("IdcService", command);
    binder.putLocal("dUser", user);
    ServiceManager.getInitializedService(command, binder, ws).doRequest();
  }
}
