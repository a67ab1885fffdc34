/*
 * Declares a JSON GET endpoint returning every ContentType the connector defines, each with its
 * fields.
 */
package zendatra.connectorcommon.server;

import zendatra.connectorcommon.common.infos.ContentType;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Provides the service for delivering information about content types.
 * It delivers the ContentType's name, alongside a description and optional properties.
 *
 */
public interface ContentTypeResource {

    /**
     * An empty array serializes as an empty JSON list, whereas a null return yields 204 No
     * Content.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    ContentType[] getContentTypeDefinition();

    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 167552 $";

}
