/*
 * Runs an endless loop that submits ready background jobs from the system workspace, then sleeps.
 * The workspace connection is released before every sleep and fetched again on the next pass, so
 * no connection is held while idle. Any Throwable is reported and followed by an error sleep
 * instead of ending the thread.
 */
package zendatra.backgroundjobs.thread;

import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.IdcThread;
import zendatra.shared.SharedObjects;

/**
 * The Background Job Poller
 * 
 * It loops without end.
 * On each iteration it submits the ready jobs and then sleeps
 * for BackgroundPollerSleepinMS; after an error it sleeps
 * for the error sleep time before trying again.
 *
 */
public class BackgroundJobPoller extends IdcThread
{
    private int m_bgpollerSleepTime = SharedObjects.getEnvironmentInt("BackgroundPollerSleepinMS", 5000);
    /**
     * This starts equal to the normal sleep, so the first error waits as long as a normal pass.
     */
    private int m_bgpollerErrorSleepTime = m_bgpollerSleepTime;
    private final int m_bgpollerErrorSleepTimeMax = SharedObjects.getEnvironmentInt("BackgroundPollerSleepMaxinMS", 120000);
    
    private Workspace         m_ws = null;

    @Override
    public int doAction()
    {
        while(true)
        {
            try
            {
                if (m_ws == null)
                {
                    m_ws = WorkspaceUtils.getWorkspace("system");
                }
                BackgroundJobUtils.submitReadyJobs(m_ws);
                
                releaseSleep(m_bgpollerSleepTime);
                
                // A successful pass resets the error wait to the normal sleep.
                m_bgpollerErrorSleepTime = m_bgpollerSleepTime;
            } catch (final Throwable t)
            {
                Report.error("bulkactions", "Unexpected error in BackgroundJobPoller", t);
                releaseSleep(m_bgpollerErrorSleepTime);
                // From the second consecutive error on, the wait is 30000 ms, capped at the
                // maximum; with the defaults, errors wait 5000, then 30000, 30000, and so on.
                m_bgpollerErrorSleepTime = 30000;
                if(m_bgpollerErrorSleepTime > m_bgpollerErrorSleepTimeMax)
                    m_bgpollerErrorSleepTime =  m_bgpollerErrorSleepTimeMax;
            }
        }
    }
    
    // releases the workspace connection before sleeping
    private void releaseSleep(final long period)
    {
        // Clearing m_ws makes the next pass fetch a fresh workspace.
        if( m_ws != null )
        {
            m_ws.releaseConnection();
            m_ws = null;
        }
        SystemUtils.sleep(period);
    }

    public static Object idcVersionInfo(final Object param)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173710 $";
    }

}
