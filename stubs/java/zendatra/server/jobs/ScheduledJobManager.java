/*
 * Stand-in for the host's scheduled-job manager: jobs are rows of the ScheduledJobs table (see
 * ScheduledJobStorage); a daemon thread, started by the first getStorage, looks once a minute for
 * jobs whose interval (dSjInterval: a number and s, m, h or d, e.g. "1d") has passed since their
 * last run and runs each one's service (sjCommand) as its user (dSjInitUser).
 */
package zendatra.server.jobs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import zendatra.common.Report;
import zendatra.data.DataBinder;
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

  protected static boolean isDue(String lastRun, String interval)
  {
    long seconds = Long.parseLong(interval.substring(0, interval.length() - 1));
    switch (interval.charAt(interval.length() - 1))
    {
    case 'd':
      seconds *= 86400;
      break;
    case 'h':
      seconds *= 3600;
      break;
    case 'm':
      seconds *= 60;
      break;
    default:
    }
    LocalDateTime last = LocalDateTime.parse(lastRun.substring(0, 19), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    return !last.plusSeconds(seconds).isAfter(LocalDateTime.now());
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
