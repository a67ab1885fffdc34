/*
 * Timer task that finds videos still in CREATED status and queues a check-in task for each. Each
 * run queries QDMTranscoderVideoByStatus and copies up to F_MAX_JOBS rows into a DataResultSet.
 * For every row it splits dFileName into a base name and an extension and skips any dID whose key
 * is reported locked. It hands each remaining row to DMTranscoderTaskManager once the task has
 * taken the lock on that dID. The workspace connection is released at the end of every run.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.videos.transcoder.DMTranscoderConstants;
import zendatra.videos.transcoder.DMTranscoderLockManager;

import java.util.Map;
import java.util.TimerTask;

public class DMTranscoderStatusMonitor extends TimerTask
{
    public static final String DM_TRANSCODER_STATUS_MONITOR = "DMTranscoderStatusMonitor";
    /**
     * Caps the rows copied in one run, so only the first 10000 CREATED rows are handled per run.
     */
    private final int F_MAX_JOBS = 10000;
    private Workspace m_ws = null;

    public DMTranscoderStatusMonitor(Workspace ws)
    {
        m_ws = ws;       
    }

    @Override
    public void run()
    {
        try
        {            
            ResultSet rset = null;
            String dStatus = DMTranscoderStatus.CREATED.name();
            
            DataBinder queryBinder = new DataBinder();
            queryBinder.putLocal("dStatus", dStatus);
            
            rset = m_ws.createResultSet("QDMTranscoderVideoByStatus", queryBinder);

            // Nothing to do in this case; the early return still passes through finally, so the
            // connection is released.
            if (null == rset || rset.isEmpty())
            {
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "No DMTranscoder jobs were found", null);
                return;
            }
            
            DataResultSet statusSet = new DataResultSet();
            statusSet.copy(rset, F_MAX_JOBS);
            
            for(statusSet.first(); statusSet.isRowPresent() ;statusSet.next())
            {
                Map<String, String> row = statusSet.getCurrentRowMap();
                String status = row.get("dStatus");
                String dID = row.get("dID");
                String dFileName = row.get("dFileName");
                
                // For a file name such as clip.mp4, videoName is clip and extension is mp4, and
                // both are passed to the check-in task.
                int dotIndex = dFileName.lastIndexOf('.');
                String videoName = dotIndex < 0 ? dFileName : dFileName.substring(0, dotIndex);
                String extension = dotIndex < 0 ? "" : dFileName.substring(dotIndex + 1);
                String lockKey = dID;
                
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "DMTranscoderStatusMonitor processing dID: " + dID + "; current status:"
                        + status, null);
                
                // A row whose dID key is reported locked is not queued in this run, and it is seen
                // again on a later run while it stays CREATED.
                if (DMTranscoderLockManager.isDMTranscoderEntryLocked(lockKey))
                {
                    Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "DMTranscoder entry key "+lockKey+" is locked, skipping dID "+lockKey , null);
                    continue;
                }

                DMTranscoderBackgroundTask task = null;               
                // Only CREATED rows get a task; any other status leaves task null, and the row is
                // passed over.
                if (status.equalsIgnoreCase(DMTranscoderStatus.CREATED.name()))
                {
                    task = new DMTranscoderCheckInTask(dID,videoName, extension, m_ws);
                    task.setCurrentStatus(status);
                }
                if (task!=null){
                    // The task is submitted only if it obtains the lock for its dID; when
                    // acquireLock returns false, the row is left for a later run.
                    if (task.acquireLock(lockKey))
                    {
                        DMTranscoderTaskManager.submitTask(task);
                    }
                } 
            }
            
        }
        catch (Exception e)
        {
            // Catching here keeps an exception from escaping run, which would cancel the Timer and
            // end all later polling.
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "error processing jobs", e);

        }
        finally
        {
            if (m_ws != null)
            {
                m_ws.releaseConnection();
            }
        }
    }
    
    public static Object idcVersionInfo(Object object) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
