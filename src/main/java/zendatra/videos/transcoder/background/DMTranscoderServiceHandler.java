/*
 * Service action that derives the names of a video's three renditions from its title. Each name is
 * the format string of a DMTranscoderFormats value, a hyphen, then dDocTitle, and the three are
 * put back into the request binder as smallRendition, mediumRendition and largeRendition.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.videos.transcoder.DMTranscoderFormats;

public class DMTranscoderServiceHandler extends ServiceHandler
{

    /**
     * <code>getDMTranscoderVideoPlayer</code> calculates the content item renditions based on the
     * content title
     * 
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void getDMTranscoderVideoPlayer() throws ServiceException, DataException
    {
        // A missing title comes back as null here, and string concatenation then yields names
        // ending in -null.
        String dDocTitle = m_binder.getLocal("dDocTitle");
        String smallRendition = DMTranscoderFormats.SMALL.getFormat() + "-" + dDocTitle;
        String mediumRendition = DMTranscoderFormats.MEDIUM.getFormat() + "-" + dDocTitle;
        String largeRendition = DMTranscoderFormats.LARGE.getFormat() + "-" + dDocTitle;

        m_binder.putLocal("smallRendition", smallRendition);
        m_binder.putLocal("mediumRendition", mediumRendition);
        m_binder.putLocal("largeRendition", largeRendition);
    }
    
    
    public static Object idcVersionInfo(Object object) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }


}
