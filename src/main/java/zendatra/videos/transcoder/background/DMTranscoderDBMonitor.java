/*
 * Timer task that purges transcoder job records. Each run deletes jobs in COMPLETED status through
 * the workspace query DDMTranscoderDeleteJobsByStatus, passing DMTranscoderConstants.INTERVAL_DAYS
 * as its days parameter.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.videos.transcoder.DMTranscoderConstants;

import java.util.TimerTask;

public class DMTranscoderDBMonitor extends TimerTask
{

    public static final String DM_TRANSCODER_DB_MONITOR = "DMTranscoderDBMonitor";
    private Workspace m_ws = null;

    

    /**
     * Initialize DMTranscoderDBMonitor
     * 
     * @param ws
     */
    public DMTranscoderDBMonitor(Workspace ws)
    {
        m_ws = ws;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run()
    {
        // Errors are logged rather than thrown, because an exception escaping run would cancel the
        // Timer and stop all later purges.
        try
        {
            String dStatus = DMTranscoderStatus.COMPLETED.name();
            DataBinder deleteBinder = new DataBinder();
            deleteBinder.putLocal("dStatus", dStatus);
            deleteBinder.putLocal("days", DMTranscoderConstants.INTERVAL_DAYS);
            m_ws.execute("DDMTranscoderDeleteJobsByStatus", deleteBinder);
            Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "All DMTranscoder jobs in COMPLETED status are deleted", null);
        }
        catch (Exception e)
        {
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "error executing the query", e);

        }
        finally
        {
            // The connection is released after every run, whether it succeeds or fails, so the
            // timer thread doesn't hold a database connection between runs that are a day apart by
            // default.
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
