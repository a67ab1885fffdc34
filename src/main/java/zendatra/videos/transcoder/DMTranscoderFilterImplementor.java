/*
 * Reacts to two content server filter events, chosen by the filterParameter cached in the
 * execution context. After services load, it starts the transcoder queue controller. After
 * document history is posted for a check-in of a file with a supported extension, it records the
 * revision as a transcode candidate through the IDMTranscoderStatus query. doFilter stores the
 * workspace, binder and context in fields first, and both handlers read them from there, so the
 * handlers depend on running inside doFilter.
 */
package zendatra.videos.transcoder;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.videos.transcoder.background.DMTranscoderController;

/**
 * Filter for handling state items of Digital Media Transcoder.
 *
 */
public class DMTranscoderFilterImplementor implements FilterImplementor {

    private Workspace m_ws;
    private DataBinder m_binder;

    private ExecutionContext m_cxt = null;


    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
            throws DataException, ServiceException {
        m_ws = ws;
        m_binder = binder;
        m_cxt = cxt;
        // determine filter action
        int returnCode = 0;
        String parameter = (String) cxt.getCachedObject("filterParameter");
        // With no parameter, or one that matches neither name, nothing runs and 0 is returned.
        if (parameter == null) {
            return returnCode;
        }

        if (parameter.equals("extraAfterServicesLoadInit")) {
            returnCode = initDMTranscoder();
        } else if (parameter.equals("postDocHistoryInfo")) {
            returnCode = postDocHistoryInfo();
        }

        return returnCode;
    }

    /**
     * Initialize the transcoder queue controller after the services
     * have been loaded.
     */
    protected int initDMTranscoder() throws DataException, ServiceException {
        Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "extraAfterServicesLoadInit filter - initDMTranscoder() Begin", null);

        // Init the transcoder queue processor
        DMTranscoderController.init(m_ws);

        Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "extraAfterServicesLoadInit filter - initDMTranscoder() Done", null);
        return 0;
    }

    protected int postDocHistoryInfo() throws DataException {

        String dAction = m_binder.getLocal("dAction");
        Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "postDocHistoryInfo() - dAction is " + ((dAction == null) ? "null" : dAction), null);
        // Only check-ins, matched ignoring case, are recorded; a null dAction fails the match.
        if ("Checkin".equalsIgnoreCase(dAction)) {
            //on checkin content item become workflow candidate
            String dID = m_binder.getLocal("dID");
            String dDocTitle = m_binder.getLocal("dDocTitle");
            String dExtension = m_binder.getLocal("dExtension");
            if(DMTranscoderUtils.isSupportedExtension(dExtension)) {
                // The recorded file name joins title and extension, so title clip with extension
                // mp4 gives clip.mp4, and a null title gives null.mp4.
                String dFileName = dDocTitle + "." + dExtension;

                DataBinder queryBinder = new DataBinder();
                queryBinder.putLocal("dID", dID);
                queryBinder.putLocal("dFileName", dFileName);
                // A fresh binder carries only dID and dFileName, so the query sees nothing else
                // from the check-in request.
                m_ws.execute("IDMTranscoderStatus", queryBinder);
            }

        }
        return 0;
    }

    public static Object idcVersionInfo (Object fc) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }
}
