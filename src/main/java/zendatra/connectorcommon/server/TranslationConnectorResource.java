/*
 * Declares the JAX-RS lifecycle of a translation job: createJob makes it, createTranslation sends
 * it a byte stream, getJob fetches it, getTranslation downloads the result, and deleteJob removes
 * it. Every call after createJob addresses the job through the id path segment.
 */
package zendatra.connectorcommon.server;

import zendatra.connectorcommon.common.infos.CreateTranslationJobRequestInfo;
import zendatra.connectorcommon.common.infos.TranslationJobInfo;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provides the interface to translation service provider
 *
 */
public interface TranslationConnectorResource {
    /**
     * Name of the path template variable; the templates write it as { id}, which JAX-RS binds to
     * this name because whitespace inside the braces is ignored.
     */
    public static final String ID = "id";

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    TranslationJobInfo createJob(CreateTranslationJobRequestInfo createTranslationJobRequestInfo, @Context HttpHeaders httpHeaders);

    @GET
    @Path("/{ id}")
    @Produces(MediaType.APPLICATION_JSON)
    TranslationJobInfo getJob(@PathParam(ID) String jobId, @Context HttpHeaders httpHeaders);

    /**
     * The raw request body is bound to dataStream as an octet stream.
     */
    @POST
    @Path("/{ id}/translate")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    TranslationJobInfo createTranslation(@PathParam(ID) String jobId, InputStream dataStream, @Context HttpHeaders httpHeaders);

    @GET
    @Path("/{ id}/translation")
    @Produces(MediaType.WILDCARD)
    Response getTranslation(@PathParam(ID) String jobId, @Context HttpHeaders httpHeaders);

    @DELETE
    @Path("/{ id}")
    @Produces(MediaType.APPLICATION_JSON)
    Boolean deleteJob(@PathParam(ID) String jobId, @Context HttpHeaders httpHeaders);

    @POST
    @Path("/{ id}/refreshTranslation")
    default void refreshTranslation(@PathParam(ID) String jobId, @Context HttpHeaders httpHeaders) {};
}
