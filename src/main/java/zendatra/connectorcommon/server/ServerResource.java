/*
 * Declares a JSON GET endpoint, taking no parameters or headers, that returns the ServerInfo
 * describing the connector's settings and capabilities.
 */
package zendatra.connectorcommon.server;

import zendatra.connectorcommon.common.infos.ServerInfo;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Provides the interface to the server with basic Context.
 *
 */
public interface ServerResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    ServerInfo getServerInfo();

    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 166870 $";

}
