/*
 * Starts the transcoder's background work: the lock manager and task manager are initialized, then
 * two daemon timers poll the workspace, one for videos waiting to be transcoded and one that purges
 * finished jobs. Each timer is set up in its own try block, so a failure to create one
 * is logged and the rest of init still runs.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.Report;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;
import zendatra.videos.transcoder.DMTranscoderConstants;
import zendatra.videos.transcoder.DMTranscoderLockManager;

import java.util.Timer;

public class DMTranscoderController
{

    /**
     * Start the background monitors and the lock and task managers
     * 
     * @param ws
     */
    public static void init(Workspace ws)
    {
        DMTranscoderLockManager.init();
        DMTranscoderTaskManager.init();
        // Check for videos in created state and start video transcoding for
        // them
        try
        {
            // The period is read in seconds and converted to milliseconds, so the default 30 gives
            // a run every 30000 ms; the first run starts at once because the delay is 0.
            int secs = SharedObjects.getEnvironmentInt("DMTranscoderStatusMonitorIntervalSeconds", 30);
            // The second constructor argument makes the timer thread a daemon, so it never keeps
            // the JVM from exiting.
            Timer timer = new Timer(DMTranscoderStatusMonitor.DM_TRANSCODER_STATUS_MONITOR, true);
            timer.schedule(new DMTranscoderStatusMonitor(ws), 0, secs*1000);
        }
        catch (Exception e)
        {
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Failed to create " + DMTranscoderStatusMonitor.DM_TRANSCODER_STATUS_MONITOR+" TimerTask", e);
        }

        try
        {
            // The default of 86400 seconds is one day, which gives 86400000 ms between purges.
            int secs = SharedObjects.getEnvironmentInt("DMTranscoderDBMonitorIntervalSeconds", 86400);
            Timer timer = new Timer(DMTranscoderDBMonitor.DM_TRANSCODER_DB_MONITOR, true);
            timer.schedule(new DMTranscoderDBMonitor(ws), 0, secs*1000);
        }
        catch (Exception e)
        {
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Failed to create " + DMTranscoderDBMonitor.DM_TRANSCODER_DB_MONITOR+" TimerTask", e);
        }
    }
    
    public static Object idcVersionInfo(Object object) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
