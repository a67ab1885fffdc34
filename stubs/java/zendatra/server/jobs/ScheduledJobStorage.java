/*
 * Stand-in for the host's scheduled-job storage: the ScheduledJobs table. A job is its name
 * (dSjName), user (dSjInitUser), category, description, queue type, interval, type and service
 * (sjCommand); its first run is one interval after it is added.
 */
package zendatra.server.jobs;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class ScheduledJobStorage
{
  /** Adds the job the binder describes unless a job of that name is there already. */
  public void checkOrAddTask(DataBinder binder, Workspace ws, ExecutionContext cxt, int flags)
    throws DataException
  {
    if (ws.createResultSet("QscheduledJob", binder).isEmpty())
    {
      ws.execute("IscheduledJob", binder);
    }
  }
}
