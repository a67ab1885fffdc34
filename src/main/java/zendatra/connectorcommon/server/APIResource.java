/*
 * Declares a JSON GET endpoint listing the API versions the connector server supports.
 */
package zendatra.connectorcommon.server;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Provides the interface to the supported API versions for the connector server.
 *
 */
public interface APIResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    String[] getVersions();

    /**
     * Interface constants are implicitly public, static and final.
     */
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 166870 $";

}
