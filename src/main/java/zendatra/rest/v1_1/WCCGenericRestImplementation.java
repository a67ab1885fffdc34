/*
 * Runs a named IdcService for a REST request and turns the outcome into an HTTP response. Request
 * parameters are first widened from persistent URL keys and loaded into m_binder, uploaded streams
 * are staged on disk, and the service is then executed through executeService. After the call, the
 * code looks at m_streamWrapper and the FilePath local to decide the response. A file or temp-file
 * response is returned when there is content to stream, a bare 416 or 500 when the stream is
 * missing, and otherwise the binder is serialized to JSON in one of two formats chosen by the
 * IsJson local.
 */
package zendatra.rest.v1_1;

import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.ErrorBean;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.utils.ConvertBinderToGenericBean;
import zendatra.rest.utils.FilesRestUtils;
import zendatra.shared.SharedObjects;
import zendatra.soap.SoapUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.ws.rs.core.Response;

/**
 * WCC IdcREST implementation class that services all requests which interact
 * with the WCC Server.
 */
public class WCCGenericRestImplementation extends RestImplementationBase
{

    /**
     * Returns early with a 400 or 500 response when the binder cannot be built, IdcService is
     * absent, or uploads cannot be written. A failed service call returns an error response
     * instead of throwing.
     */
    public Response invoke(Map<String, Object> fileStreamData,
        Map<String, String> params) throws ServiceException
    {
        // Must run before the binder is initialized so that parameters expanded from pukKeys are
        // loaded into m_binder with the rest.
        processPUKKeysAndPopulateParams(params);
        // Remove the FilePath value from the params.
        params.remove("FilePath");

        try
        {
            // An IllegalArgumentException here means the ResultSets parameter could not be parsed,
            // and it becomes a 400 carrying the exception message.
            initServiceBinderLoadResultSets(params);
        }
        catch (IllegalArgumentException iae)
        {
            return RestResponseUtils.construct400ErrorResponse(isAnonymous(),
                "ResultSets is not in proper format.", iae.getMessage());
        }

        Map<String, Object> opts = new HashMap<String, Object>();
        // The binder is flagged as a standard HTTP request unless
        // DisableRESTAuthorizationTokenCheck is set. Both flags default to false, so by default
        // the flag is true.
        boolean disableRESTAuthorizationTokenCheck = SharedObjects
            .getEnvValueAsBoolean("DisableRESTAuthorizationTokenCheck", false);
        m_binder.m_isStandardHttpRequest = !disableRESTAuthorizationTokenCheck;

        // cache download over REST to file info
        boolean cacheDownloadOverRESTToFileSystem = SharedObjects
            .getEnvValueAsBoolean("CacheDownloadOverRESTToFileSystem", false);

        String idcService = m_binder.getLocal("IdcService");
        if (idcService == null || idcService.isEmpty())
        {
            return RestResponseUtils
                .construct400ErrorResponseForMissingField(isAnonymous(),
                    "IdcService");

        }
        // GET_ZIP_BUNDLE is matched case-insensitively. It is the only service whose streamed
        // output is answered through the temp-file response path.
        boolean isReturnTempFile = idcService.equalsIgnoreCase("GET_ZIP_BUNDLE");

        if (fileStreamData != null && !fileStreamData.isEmpty())
        {
            // EDIT_RENDITIONS takes its files keyed by renditionKeys rather than through the
            // general upload preparation. Every other service with uploaded streams goes through
            // prepareUploadedFiles.
            if (!idcService.equalsIgnoreCase("EDIT_RENDITIONS"))
            {
                try
                {
                    Response uploadErr = FilesRestUtils
                        .prepareUploadedFiles(m_binder, fileStreamData,
                            isAnonymous(), false);
                    // A non-null result from prepareUploadedFiles is an error response that is
                    // already built, and it is passed back unchanged.
                    if (uploadErr != null)
                    {
                        return uploadErr;
                    }
                }
                catch (ServiceException e)
                {
                    Report.warning("idcrest", "Unable to write uploaded file", e);
                    return RestResponseUtils.construct500ErrorResponse(isAnonymous(),
                        e, "Error Storing Files");
                }
            }
            else
            {
                // getting fileStreamData for EDIT_RENDITIONS now
                try
                {
                    // Write the rendition files to temp files and turn off ActAsRest
                    prepareRenditionUpload(fileStreamData);
                    // ActAsRest is switched off only for rendition uploads. opts is shared with
                    // the executeService call below, so this value reaches it.
                    opts.put("ActAsRest", Boolean.FALSE);
                }
                catch (ServiceException e)
                {
                    Report.warning("idcrest", "Unable to write uploaded file", e);
                    return RestResponseUtils.construct500ErrorResponse(isAnonymous(),
                        e, "Error Storing Files");
                }
            }
        }
        else
        {
            // user has specified download file caching
            if (cacheDownloadOverRESTToFileSystem)
            {
                // Download caching is requested only on requests without uploaded files. The same
                // environment flag is passed later to constructFileResponse.
                m_binder.putLocal("ForceDownloadStreamToFilepath", "1");
            }
        }

        // Read before the service runs, so the output format is fixed by the request rather than
        // by anything the service writes into the binder.
        boolean isJson = DataBinderUtils.getLocalBoolean(m_binder, "IsJson", false);

        try
        {
            // pushIdcToken is always set, alongside any ActAsRest flag put in opts above.
            opts.put("pushIdcToken", Boolean.TRUE);
            executeService(idcService, opts);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error executing service " + idcService, e);
            // The special 401 for an invalid idcToken is produced only for non-JSON requests. JSON
            // requests fall through to the generic error handling.
            if (!isJson)
            {
                // The encoded message is searched for the csInvalidAuthorizationToken key. On a
                // match the reply is a 401 with only type and title filled in, and with detail,
                // key and code left empty.
                String msgEcoded = e.getIdcMessage().m_msgEncoded;
                if (msgEcoded != null
                    && msgEcoded.contains("!csInvalidAuthorizationToken"))
                {
                    ErrorBean eb = new ErrorBean();
                    eb.setType(RestResponseUtils.F_TYPE_URLS
                        .get(Response.Status.UNAUTHORIZED.getStatusCode()));
                    eb.setTitle("Invalid idcToken Executing Service " + idcService);
                    eb.setDetail(null);
                    eb.setErrorKey(null);
                    eb.setErrorCode(0);
                    return eb.getResponse(Response.Status.UNAUTHORIZED);
                }
            }

            Response errResponse = RestResponseUtils
                .constructErrorAfterInternalServiceCall(m_binder, e,
                    "Executing Service " + idcService + " Failed");
            // When the cause is a ParseStringException, the binder body is never attached,
            // whatever OnErrorReturnBinder says.
            if (e.getCause() instanceof ParseStringException)
            {
                return errResponse;
            }

            // OnErrorReturnBinder defaults to true. When it holds, the status and headers of the
            // error response are kept and its entity is replaced with the binder serialized in the
            // format chosen by IsJson.
            boolean onErrorReturnBinder = DataBinderUtils.getLocalBoolean(m_binder,
                "OnErrorReturnBinder", true);
            String json = null;
            if (onErrorReturnBinder)
            {
                if (!isJson)
                {
                    GenericBean responseBean = ConvertBinderToGenericBean
                        .convert(m_binder);
                    json = JsonUtils.convertBeanToJSON(responseBean);
                }
                else
                {
                    json = zendatra.json.JsonUtils.binderToJsonString(m_binder);
                }
                Response.ResponseBuilder builder = Response.fromResponse(errResponse);
                return builder.entity(json).build();
            }
            return errResponse;
        }

        boolean isReturningFile = false;
        String filePath = m_binder.getLocal("FilePath");
        if (m_streamWrapper != null)
        {
            // For GET_ZIP_BUNDLE, a temp file path on the stream wrapper is enough to return a
            // file. Without one, the general input-stream checks apply instead.
            if (isReturnTempFile && m_streamWrapper.m_filePath != null)
            {
                isReturningFile = true;
            }
            else
            {
                // A missing input stream yields 416 when the default response header contains
                // "416" past its first character, and 500 when no such header exists. Any other
                // header value falls through to the JSON response below.
                if (m_streamWrapper.m_inStream == null)
                {
                    String defaultRespHeader = m_binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
                    // check if requested range is not satisfiable
                    if (defaultRespHeader != null && defaultRespHeader.indexOf("416") > 0)
                    {
                        Response.ResponseBuilder builder = Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE ).entity("");
                        // Custom headers gathered during the service call are copied onto these
                        // empty-bodied responses so they are not lost.
                        builder = RestResponseUtils.copyCustomHeadersToResponse(builder, m_customHttpHeaders);
                        return builder.build();
                    }
                    if (defaultRespHeader == null)
                    {
                        Response.ResponseBuilder builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("");
                        builder = RestResponseUtils.copyCustomHeadersToResponse(builder, m_customHttpHeaders);
                        return builder.build();
                    }
                }
                else
                {
                    isReturningFile = true;
                }
            }
        }
        else
        {
            // Without a stream wrapper, a file is returned only if the FilePath left in the binder
            // names a path that exists on disk.
            if (filePath != null)
            {
                File file = new File(filePath);
                isReturningFile = file.exists();
            }
        }

        if (isReturningFile)
        {
            if (isReturnTempFile)
            {
                return RestResponseUtils.constructTempFileResponse(this);
            }
            else
            {
                return RestResponseUtils.constructFileResponse(this,
                    cacheDownloadOverRESTToFileSystem);
            }
        }
        else
        {
            // The same two-way serialization as on the error path is used. GenericBean conversion
            // is the default, and zendatra.json output is used only when IsJson is set.
            String json = null;
            if (!isJson)
            {
                GenericBean responseBean = ConvertBinderToGenericBean
                    .convert(m_binder);
                json = JsonUtils.convertBeanToJSON(responseBean);
            }
            else
            {
                json = zendatra.json.JsonUtils.binderToJsonString(m_binder);
            }
            return Response.status(Response.Status.OK).entity(json).build();
        }
    }

    /**
     * For each key in the comma-separated renditionKeys local, looks for uploaded data under that
     * key plus ".file". For the key rendA, the stream is read from rendA.file_stream and the name
     * from rendA.file_fileName. The binder local rendA.file is then set to the file name, and the
     * stream is written to a temp path from SoapUtils.getTempFile. Keys with no uploaded stream
     * are skipped silently.
     */
    private void prepareRenditionUpload(Map<String, Object> fileStreamData)
                                                                           throws ServiceException
    {
        String renditionKeys = m_binder.getLocal("renditionKeys");
        Vector<String> listKeys = StringUtils.parseArray(renditionKeys, ',', ',');

        for (int i = 0; i < listKeys.size(); i++)
        {
            String filePrefix = listKeys.get(i) + ".file";
            InputStream extRenditionFileIS = (InputStream)fileStreamData
                .get(filePrefix + "_stream");
            if (extRenditionFileIS != null)
            {
                String fileName = (String)fileStreamData.get(filePrefix + "_fileName");
                m_binder.putLocal(filePrefix, fileName);

                String tmpFilePath = SoapUtils.getTempFile(m_binder, filePrefix, fileName);
                FilesRestUtils.writeInputStreamToFile(extRenditionFileIS, tmpFilePath);
            }
        }
    }

    /**
     * Expands the persistent url keys in "pukKeys" into request parameters.
     */
    private void processPUKKeysAndPopulateParams(Map<String, String> params)
    {
        // PUK based url
        String pukKeysString = params.get("pukKeys");
        // pukKeys is removed before expansion, so only the parameters it expands to remain in
        // params.
        if (!StringUtils.isNullOrEmpty(pukKeysString))
        {
            params.remove("pukKeys");
            // Tokens are separated by '/' and each one is split at its first '-'. For example,
            // "a-12/b-x-y/c" gives a=12, b="x-y" and c="1", since a token without '-' gets the
            // value "1".
            String[] tokens = pukKeysString.split("/");
            DataResultSet drset = SharedObjects.getTable("PersistentUrlKeys");
            boolean allowAllPersistentUrlKeys = SharedObjects.getEnvValueAsBoolean(
                "AllowAllRestPersistentUrlKeys", false);
            for (String token : tokens)
            {
                // get the key/value separator index;
                String key, value;
                int sepIndex = token.indexOf('-');
                if (sepIndex != -1)
                {
                    key = token.substring(0, sepIndex);
                    value = token.substring(sepIndex + 1);
                }
                else
                {
                    key = token;
                    value = "1";
                }
                Report.trace("idcrest", "Processing persistent url key : " + key
                    + " value : " + value, null);
                // An empty key is not looked up. A match in the pukKey column of the
                // PersistentUrlKeys table puts the value under that row's pukParam, and a
                // DataException is only traced.
                if (key.length() > 0)
                {
                    try
                    {
                        String param = ResultSetUtils.findValue(drset, "pukKey", key,
                            "pukParam");
                        if (param != null && param.length() > 0)
                        {
                            params.put(param, value);
                        }
                    }
                    catch (DataException e)
                    {
                        Report.trace("idcrest", "Error fetching pukParam value for "
                            + key, e);
                    }
                }
                // When AllowAllRestPersistentUrlKeys is set, the raw key is also put with its
                // value, in addition to any mapped parameter. This includes an empty key.
                if (allowAllPersistentUrlKeys)
                {
                    params.put(key, value);
                }
            }
        }
    }

    /**
     * @param arg an ignored parameter for a static method.
     * @return String The version info.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-info string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 175491 $";
    }

}
