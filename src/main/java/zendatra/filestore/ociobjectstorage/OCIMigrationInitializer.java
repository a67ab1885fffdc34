/*
 * Starts a repeating background check that runs the migration services whenever the database
 * reports active migration jobs. init makes sure the migration data directory exists and then
 * calls schedule. schedule skips servers listed in OCIMigrationExcludedServers and otherwise
 * starts a daemon Timer. On each tick, OciMigrationInitializeTask queries QActiveMigrationJobs on
 * the shared m_workspace; if it finds rows, it runs OCI_GET_CONFIG_PARAMETERS and then
 * OCI_MIGRATE_DATA.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class OCIMigrationInitializer
{
  public Workspace m_workspace;
  /**
   * Set only by schedule, so it stays null on excluded servers.
   */
  public Timer m_timer;

  public OCIMigrationInitializer(Workspace workspace) throws DataException, ServiceException
  {
    m_workspace = workspace;
  }

  public void init() throws ServiceException, DataException
  {
    String migrationDir = DirectoryLocator.getAppDataDirectory() + "ociobjectstorage/ocimigration";
    FileUtils.checkOrCreateDirectory(migrationDir, 4);
    schedule();
  }

  public void schedule()
  {
    String serverId = SharedObjects.getEnvironmentValue("IDC_Id");
    String excludedServers = SharedObjects.getEnvironmentValue("OCIMigrationExcludedServers");

    if (excludedServers != null)
    {
      // The list is uppercased and split on commas with any surrounding spaces, so "srv1 , Srv2"
      // excludes a server whose IDC_Id is srv2 in any case.
      String[] excludedServersArray = excludedServers.toUpperCase().trim().split("\\s*,\\s*");
      boolean amIExcluded = (Arrays.asList(excludedServersArray).contains(serverId.toUpperCase()));
      if (amIExcluded == true)
      {
        Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "OCI Migration - Not for Me: " + serverId.toUpperCase(), null);
        return;
      }
    }

    int ociMigrationCheckInterval = SharedObjects.getEnvironmentInt("OciMigrationCheckInterval", 15);
    // Runs as a daemon thread
    m_timer = new Timer(ObjectStorageConstants.OCI_MIGRATION_THREAD_NAME, true);
    // The interval is in seconds, so the default 15 gives a 15000 ms period; the first run starts
    // with no delay.
    m_timer.schedule(new OciMigrationInitializeTask(), 0, ociMigrationCheckInterval*1000);
    Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : Scheduled a OCI Migration Timer task.", null);
  }

  /**
   * Periodically checks for active migration jobs and runs the migration services.
   */
  class OciMigrationInitializeTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : OCI Migration Timer Start", null);
        ResultSet jobsRset = m_workspace.createResultSet("QActiveMigrationJobs", null);
        if(!jobsRset.isEmpty())
        {
          Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : Invoking OCI_MIGRATE_DATA service.", null);
          // Load the configuration parameters before migrating data
          ObjectStorageUtils.createDummyService(new DataBinder(), m_workspace).executeServiceSimple("OCI_GET_CONFIG_PARAMETERS");
          ObjectStorageUtils.createDummyService(new DataBinder(), m_workspace).executeServiceSimple("OCI_MIGRATE_DATA");
        }
        else
        {
          Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : Nothing to do. Returning.", null);
        }
      }
      catch(Exception e)
      {
        Report.trace(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : Going to release Connection. Error in Initializer", null);
        // On any failure the workspace connection is released and the error logged. The exception
        // is caught here, so the timer keeps running and the next tick checks again.
        m_workspace.releaseConnection();
        Report.error(ObjectStorageConstants.OBJECTSTORAGE_COMPONENT_TRACE_SECTION, "Timer task : OCI_MIGRATE_DATA failed", e);
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 171716 $";
  }
}
