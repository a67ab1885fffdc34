/*
 * Maintains a rebuild registration in the ActiveRebuild table. isSkipRebuild inserts an entry for
 * the current node, or takes over an existing entry whose update date is stale. doAction refreshes
 * that update date once a minute while it runs. The staleness window is two update intervals, so
 * an entry is treated as abandoned only after about two missed refreshes. Connections held by
 * MultiThreadIndexerWorkspaceUtils are released before every sleep and again when the thread
 * exits.
 */
package zendatra.multithread.indexer;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.server.IdcThread;

import java.util.Date;

/**
 * Timer thread for Multi Thread Collection Rebuild Component.
 *
 */
public class MultiThreadIndexerTimerUpdateThread extends IdcThread
{
    public static final long UPDATE_INTERVAL = 60 * 1000L;
    /**
     * 120,000 ms; isSkipRebuild treats an entry whose dUpdateDate is older than this as abandoned
     * and takes it over.
     */
    public static final long ALLOWED_UPDATE_DIFF = 2 * UPDATE_INTERVAL;

    /**
     * Constructor just calls super("MTIRebuildTimer") and nothing else
     */
    public MultiThreadIndexerTimerUpdateThread()
    {
        super("MTIRebuildTimer");
    }

    /**
     * Main thread method.  Periodically updates the timer in the ActiveRebuild
     * table, releasing the connections held by MultiThreadIndexerWorkspaceUtils
     * before each update and when the thread ends.
     */
    public int doAction()
    {
        try
        {
            // The stop flag and the interrupt status are checked only between cycles, so after a
            // server stop the loop can run up to one more interval before it ends.
            while(!Thread.currentThread().isInterrupted() && !SystemUtils.m_isServerStopped)
            {
                MultiThreadIndexerWorkspaceUtils.releaseConnections();

                // An interrupt during the sleep raises InterruptedException, which exits the whole
                // loop rather than only the current cycle.
                Thread.sleep(UPDATE_INTERVAL);
                try
                {
                    DataBinder binder = new DataBinder();
                    Date date = new Date();
                    String dUpdateDate = LocaleUtils.formatODBC(date);
                    binder.putLocal("dUpdateDate", dUpdateDate);
                    WorkspaceUtils.execute("UMultiThreadIndexerActiveRebuildTimer", binder);
                    if(SystemUtils.m_verbose)
                    {
                        Report.trace("multithreadindexer",
                                     "Updated ActiveRebuild table.", null);
                    }

                }
                catch(Throwable th)
                {
                    // A failed refresh is only logged and the loop continues. If failures keep
                    // repeating, the entry ages past ALLOWED_UPDATE_DIFF and another caller can
                    // take it over.
                    Report.error("multithreadindexer",
                                 "Error trying to update active rebuild table.", th);
                }
            }
        }
        catch(InterruptedException e)
        {
            Report.trace("multithreadindexer",
                         "RebuildTimer has been interruptted.", null);
            return 2;
        }
        finally
        {
            // Runs on every exit path, including the interrupt return, so no connection stays held
            // after the thread ends.
            MultiThreadIndexerWorkspaceUtils.releaseConnections();
        }
        return 2;
    }

    /**
     * Tries to register a rebuild for this node in the ActiveRebuild table.
     * If another rebuild is already registered and its timer was updated
     * recently, the rebuild should be skipped; a stale entry is reset to
     * this node instead.
     * @return true if the rebuild should be skipped
     * @throws ServiceException
     */
    public static boolean isSkipRebuild()
    throws ServiceException
    {
        boolean hasRebuild = false;
        boolean isSkip = false;
        try
        {
            DataBinder tempBinder = new DataBinder();
            Date date = new Date();
            String strDate = LocaleUtils.formatODBC(date);
            tempBinder.putLocal("dStartDate",strDate );
            tempBinder.putLocal("dNodeID", MultiThreadIndexerUtils.m_currentNodeId);
            long numAffected = WorkspaceUtils.execute("IMultiThreadIndexerActiveRebuild", tempBinder);
            // Zero affected rows is read as an existing entry, just like a DataException below,
            // and that entry is then checked for staleness.
            if(numAffected <= 0)
            {
                hasRebuild = true;
                if(SystemUtils.m_verbose)
                {
                Report.trace("multithreadindexer",
                             "There is existing rebuild process because insertion query to ActiveRebuild table failed.", null);
                }
            }
            else
            if(SystemUtils.m_verbose)
            {
                Report.trace("multithreadindexer", "Ready to start rebuild.", null);
            }
        }
        catch(DataException de)
        {
            // Only DataException is caught here; any other failure from the insert propagates to
            // the caller.
            hasRebuild = true;
            if(SystemUtils.m_verbose)
            {
            Report.trace("multithreadindexer",
                         "There is existing rebuild process because insertion query to ActiveRebuild table failed.", de);
            }
        }

        if(hasRebuild)
        {
            try
            {
                ResultSet rset = WorkspaceUtils.createResultSet("QMultiThreadIndexerActiveRebuild", null);
                DataResultSet drset = new DataResultSet();
                drset.copy(rset);
                // An empty result leaves isSkip false, so the caller goes ahead with the rebuild
                // even though the insert did not succeed.
                if(!drset.isEmpty())
                {
                    String dUpdateDate = drset.getStringValueByName("dUpdateDate");
                    Date updateDate = LocaleUtils.m_odbcDateFormat.parseDate(dUpdateDate);
                    Date expectDate = new Date(new Date().getTime()-ALLOWED_UPDATE_DIFF);
                    // Example: at 12:05:00 the cutoff is 12:03:00. An update at 12:04:10 means the
                    // holder is alive and the rebuild is skipped, while an update at 12:02:30 is
                    // taken over.
                    if(updateDate.getTime()>=expectDate.getTime())
                    {
                        isSkip = true;
                    }
                    else
                    {
                        DataBinder tempBinder = new DataBinder();
                        tempBinder.putLocal("dStartDate", LocaleUtils.formatODBC(new Date()));
                        tempBinder.putLocal("dNodeID", MultiThreadIndexerUtils.m_currentNodeId);
                        // The reset writes this node's id and a new start date; isSkip stays
                        // false, so this node goes on to rebuild.
                        WorkspaceUtils.execute("UMultiThreadIndexerActiveRebuildReset", tempBinder);
                        if(SystemUtils.m_verbose)
                        {
                        Report.trace("multithreadindexer",
                                     "Found dead rebuild. Restart it.", null);
                        }
                    }
                }
            }
            catch(Throwable th)
            {
                // Any error while checking is logged and the method returns true, so the rebuild
                // is skipped.
                isSkip = true;
                Report.error("multithreadindexer",
                             "Failed to check if rebuild collection node is down, skip.", th);
            }
        }
        return isSkip;
    }

    /**
     * Gets version info of the MultiThreadIndexerTimerUpdateThread class.
     * 
     * @param unused
     * @return the version info
     */
    public static Object idcVersionInfo(Object unused) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
    }
}
