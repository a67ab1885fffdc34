/*
 * Declares the JAX-RS endpoints for authorizing a connector against a third-party provider. For
 * redirect-based flows createAuthorizationURL is called first and returns the provider link; after
 * the provider redirects back, that redirect URL goes in CompleteAuthorizationRequestInfo to
 * createCompleteAuthorization, which reports whether access was granted.
 * completeBasicAuthorization instead checks credentials read from the injected headers and takes
 * no body. All three are POSTs answering in JSON, and an implementing method inherits these
 * annotations only while it carries no JAX-RS annotations of its own.
 */
package zendatra.connectorcommon.server;

import zendatra.connectorcommon.common.infos.CompleteAuthorizationRequestInfo;
import zendatra.connectorcommon.common.infos.CompleteAuthorizationResponseInfo;
import zendatra.connectorcommon.common.infos.CreateAuthorizationRequestInfo;
import zendatra.connectorcommon.common.infos.CreateAuthorizationResponseInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Provides the interface for performing authorization to third party service provider
 *
 */
public interface AuthorizationResource {

    /**
     * Creates an authorization URL to third party service provider's authorization server.
     */
    @POST
    @Path("/authorizationURLs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    CreateAuthorizationResponseInfo createAuthorizationURL(CreateAuthorizationRequestInfo createAuthorizationRequestInfo,
                                                           @Context HttpHeaders httpHeaders);

    /**
     * Completes the authorization with third party service provider's authorization server.
     */
    @POST
    @Path("/completedAuthorizations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    CompleteAuthorizationResponseInfo createCompleteAuthorization(CompleteAuthorizationRequestInfo completeAuthorizationRequestInfo,
                                                                  @Context HttpHeaders httpHeaders);

    /**
     * Checks whether user and password are valid for the connector.
     * @param httpHeaders http headers, from that credential values retrieved
     * @return Boolean which indicates basic authorization result.
     */
    @POST
    @Path("/basicAuthorization")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Boolean completeBasicAuthorization(@Context HttpHeaders httpHeaders);

    /**
     * Fixed release-info string, implicitly static like every interface constant.
     */
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 166870 $";

}
