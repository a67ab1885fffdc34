/*
 * Content server service class whose handlers are the base service handlers plus those registered
 * under the DMTranscoderService name.
 */
package zendatra.videos.transcoder;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

/**
 * The Content Server service class associated with Digital Media Transcoder.
 * The class is associated with a service declared in a config file.
 */
public class DMTranscoderService extends Service {



    @Override
    public void createHandlersForService() throws ServiceException, DataException {
        // Base handlers are created before the component's own.
        super.createHandlersForService();
        createHandlers("DMTranscoderService");
    }


    public static Object idcVersionInfo (Object fc) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
