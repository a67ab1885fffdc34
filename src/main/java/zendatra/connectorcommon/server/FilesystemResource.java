/*
 * Declares the single file-browser endpoint: a JSON POST taking a FileSystemRequestInfo and
 * returning a FileSystemResponseInfo, with headers injected for credentials.
 */
package zendatra.connectorcommon.server;

import zendatra.connectorcommon.common.infos.FileSystemRequestInfo;
import zendatra.connectorcommon.common.infos.FileSystemResponseInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Provides the interface to service provider for users' file browsing request within file system
 *
 */
public interface FilesystemResource {

    /**
     * The whole request, including paging, sort and query values, travels as the JSON body, so no
     * query parameters are read.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    FileSystemResponseInfo getFilesystemInfo(FileSystemRequestInfo fileSystemRequestInfo,
                                             @Context HttpHeaders httpHeaders);

    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 166870 $";

}
