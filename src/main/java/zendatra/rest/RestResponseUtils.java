/*
 * Builds JAX-RS Response objects for a REST layer: error responses that carry an ErrorBean, bare
 * success responses, and file download responses that stream a DataStreamWrapper. Error builders
 * take an isAnonymous flag. When it is set, any 400, 404, 409 or 500 becomes one uniform 401 whose
 * bean holds no detail, and the hidden content goes only to the idcrest trace.
 * constructErrorAfterInternalServiceCall turns a failed service call into a bean through
 * populateErrorBeanFromServiceError, then picks the HTTP status from the bean's internal error
 * code. Download builders read FileName, FilePath, noSaveAs and range state from the
 * RestImplementationBase and its stream wrapper, and wrap the stream in a StreamingOutput whose
 * copy loop runs only later, when the framework writes the body. The shared F_TYPE_URLS map gives
 * each bean its type reference, keyed by HTTP status number.
 */
package zendatra.rest;

import zendatra.common.DataStreamWrapper;
import zendatra.common.DataStreamWrapperUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.rest.beans.ErrorBean;
import zendatra.rest.exceptions.RestServerBusyException;
import zendatra.rest.v1_1.RestImplementationBase;
import zendatra.serialize.HttpHeaders;
import zendatra.serialize.HttpHeaders.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

/**
 *  REST Response Utilities used to return handling, post-processing, and construction of Rest response objects
 */
public class RestResponseUtils
{
    /**
     *  Constructs and populates a generic error response with 500 error type and attached error bean
     *
     *  @param errMsg the detailed error message to supply in the error bean
     *  @return the final error response object
     */
    public static Response constructGenericErrorResponse(String errMsg)
    {
        // The type is the F_TYPE_URLS entry for status 500, the title is fixed and the code is
        // always -1, so only errMsg varies between calls. No anonymous check is made here.
        ErrorBean eb = new ErrorBean();
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_INTERNAL_ERROR));
        eb.setTitle("Internal Error");
        eb.setDetail(errMsg);
        eb.setErrorCode(-1);
        return eb.getResponse(Status.INTERNAL_SERVER_ERROR);
    }

    /**
     *  Constructs a generic 401 error for security purposes. REST will use this type of top level error
     *  response for any error that occurs for anonymous requests
     *
     *  @return the final error response object
     */
    public static Response constructGeneric401ErrorResponse()
    {
        // Detail, key and code are set to null, null and 0 so the body reveals nothing about the
        // failed request.
        ErrorBean eb = new ErrorBean();
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_UNAUTHORIZED));
        eb.setTitle("Unauthorized");
        eb.setDetail(null);
        eb.setErrorKey(null);
        eb.setErrorCode(0);
        return eb.getResponse(Status.UNAUTHORIZED);
    }

    /**
     *  Constructs a generic 400 error response for when a required field is missing from the request.
     *  If the request is anonymous this will be changed to a 401 to avoid exposing any detail.
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param key the name of the required field that's missing
     *  @return the final error response object
     */
    public static Response construct400ErrorResponseForMissingField(boolean isAnonymous, String key)
    {
        // The detail names the missing field, so key "title" gives "...Missing field 'title'". For
        // anonymous callers this text never reaches the client, because construct400ErrorResponse
        // swaps in the generic 401.
        return construct400ErrorResponse(isAnonymous, "Invalid Data", "Request failed due to validation error. "
                    + "Missing field '" + key + "'");
    }

    /**
     *  Constructs a specified 400 error response with the supplied title and detail populated. This will
     *  be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param title the title to set for the final response object
     *  @param detail the detail message to set for the final response object
     *  @return the final error response object
     */
    public static Response construct400ErrorResponse(boolean isAnonymous, String title, String detail)
    {
        if (isAnonymous)
        {
            // The real title and detail are kept only in the idcrest trace, so server logs still
            // show why the request failed while the client sees a bare 401.
            Report.trace("idcrest", String.format("Convert 400 error with title \"%s\" and detail \"%s\""
                    + " to generic 401 error for anonymous request", title, detail), null);
            return constructGeneric401ErrorResponse();
        }
        // Non-anonymous path: a 400 bean carrying the caller's text and error code -1.
        ErrorBean eb = new ErrorBean();
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_BAD_REQUEST));
        eb.setTitle(title);
        eb.setDetail(detail);
        eb.setErrorCode(-1);
        return eb.getResponse(Status.BAD_REQUEST);
    }

    /**
     *  Constructs a specified 404 error response with the supplied title and detail populated and an
     *  error code of -1. This will be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param title the title to set for the final response object
     *  @param detail the detail message to set for the final response object
     *  @return the final error response object
     */
    public static Response construct404ErrorResponse(boolean isAnonymous, String title, String detail)
    {
        // Delegates with error code -1, the same default the 400 and 409 builders use.
        return construct404ErrorResponse(isAnonymous, title, detail, -1);
    }

    /**
     *  Constructs a specified 404 error response with the supplied title, detail, and errorCode populated.
     *  This will be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param title the title to set for the final response object
     *  @param detail the detail message to set for the final response object
     *  @param errCode the error code
     *  @return the final error response object
     */
    public static Response construct404ErrorResponse(boolean isAnonymous, String title, String detail, int errCode)
    {
        if (isAnonymous)
        {
            // Same anonymous handling as the 400 builder, except that the error code is also kept
            // in the trace.
            Report.trace("idcrest", String.format("Convert 404 error with title \"%s\", detail \"%s\","
                    + " and error code %d to generic 401 error for anonymous request", title, detail, errCode), null);
            return constructGeneric401ErrorResponse();
        }
        ErrorBean eb = new ErrorBean();
        // Here errCode is the caller's value rather than a fixed -1, so a service-specific code
        // can reach the client.
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_NOT_FOUND));
        eb.setTitle(title);
        eb.setDetail(detail);
        eb.setErrorCode(errCode);
        return eb.getResponse(Status.NOT_FOUND);
    }

    /**
     *  Constructs a specified 409 error response with the supplied title and detail populated. This will
     *  be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param title the title to set for the final response object
     *  @param detail the detail message to set for the final response object
     *  @return the final error response object
     */
    public static Response construct409ConflictResponse(boolean isAnonymous, String title, String detail)
    {
        if (isAnonymous)
        {
            // Anonymous conflicts collapse to 401 like the other error builders; only the trace
            // records the conflict's title and detail.
            Report.trace("idcrest", String.format("Convert 409 error with title \"%s\" and detail"
                    + " \"%s\" to generic 401 error for anonymous request", title, detail), null);
            return constructGeneric401ErrorResponse();
        }
        ErrorBean eb = new ErrorBean();
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_CONFLICT));
        eb.setTitle(title);
        eb.setDetail(detail);
        eb.setErrorCode(-1);
        return eb.getResponse(Status.CONFLICT);
    }

    /**
     *  Constructs a specified 500 error response with the supplied title and detail from the supplied
     *  ServiceException. This will be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param se the service exception that triggered this response
     *  @param title the tile to set for the final response object
     *  @return the final error response object
     */
    public static Response construct500ErrorResponse(boolean isAnonymous, ServiceException se, String title)
    {
        // The exception's message becomes the detail. The title still comes from the caller, and
        // the three-argument overload applies the anonymous rule.
        return construct500ErrorResponse(isAnonymous, title, se.getMessage());
    }


    /**
     *  Constructs a specified 500 error response with the supplied title and detail populated. This will
     *  be turned into a 401 generic error for any anonymous request
     *
     *  @param isAnonymous flag to indicated whether or not the request is anonymous
     *  @param title the title to set for the final response object
     *  @param detail the detail message to set for the final response object
     *  @return the final error response object
     */
    public static Response construct500ErrorResponse(boolean isAnonymous, String title, String detail)
    {
        if (isAnonymous)
        {
            // For anonymous callers the details survive only in this trace before the generic 401
            // replaces them.
            Report.trace("idcrest", String.format("Convert 500 error with title \"%s\" and detail"
                    + " \"%s\" to generic 401 error for anonymous request", title, detail), null);
            return constructGeneric401ErrorResponse();
        }
        ErrorBean eb = new ErrorBean();
        eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_INTERNAL_ERROR));
        eb.setTitle(title);
        eb.setDetail(detail);
        return eb.getResponse(Status.INTERNAL_SERVER_ERROR);
    }

    /**
     *  Constructs error response after service call.
     *
     *  @param binder possible data binder with local "StatusCode" and "StatusMessage"
     *  @param se possible exception with error code and message
     *  @param title title to set for error response
     *  @return the final error response object
     */
    public static Response constructErrorAfterInternalServiceCall(DataBinder binder, ServiceException se, String title)
    {
        // Anonymity comes from the binder's dUser local rather than a flag. Only the exact value
        // "anonymous" counts, and a missing dUser is treated as an authenticated caller. It is
        // decided first because the branches below consult it.
        boolean isAnonRequest = false;
        String dUser = (binder != null) ? binder.getLocal("dUser") : null;
        if (dUser != null)
        {
            isAnonRequest = dUser.equals("anonymous");
        }
        ErrorBean eb = new ErrorBean();
        // The title is set up front; the anonymous branch at the end overwrites it with
        // "Unauthorized".
        eb.setTitle(title);
        // The cause is checked in order. A busy-server cause returns its own response at once, a
        // parse failure gets a date-format message, and anything else is read from the binder and
        // the exception.
        if (se.getCause() instanceof RestServerBusyException)
        {
            if (!isAnonRequest)
            {
                // The busy exception supplies a complete prebuilt response, so nothing from this
                // bean is used on this path.
                return ((RestServerBusyException) se.getCause()).getRestErrorResponse();
            }
            Report.trace("idcrest", "Convert server busy error to 401 error response for anonymous request", null);
            return constructGeneric401ErrorResponse();
        }
        else if (se.getCause() instanceof ParseStringException)
        {
            // The cause's message is wrapped under the csUnableToSetUserDateFormat key. The
            // encoded string is kept as the error key and its localized form becomes the detail.
            // The code is forced to -1, so the mapping below yields 400.
            String encodedMessage = LocaleUtils.encodeMessage(
                    "csUnableToSetUserDateFormat", se.getCause().getMessage());
            if (encodedMessage != null && !encodedMessage.isEmpty())
            {
                eb.setDetail(LocaleResources.localizeMessage(encodedMessage, null));
                eb.setErrorKey(encodedMessage);
            }
            eb.setErrorCode(-1);
        }
        else
        {
            // Fills detail, key and code from the binder's Status* locals or from the exception,
            // in the precedence described in populateErrorBeanFromServiceError.
            populateErrorBeanFromServiceError(eb, binder, se);
        }

        // Logs the raw status source next to the bean's resolved code: the StatusCode local when a
        // binder exists, otherwise the exception's m_errorCode.
        if (Report.m_verbose)
        {
            Report.trace("idcrest", "building error response with internal statusCode: "
                    + (binder != null ? binder.getLocal("StatusCode") : se.m_errorCode) + " or " + eb.getErrorCode(), null);
        }

        // For authenticated callers the bean's internal code picks the HTTP status: -16 gives 404,
        // -20 or -18 gives 403, and every other code, including -1, gives 400. For example, a
        // StatusCode local of "-20" yields a 403 response whose bean still carries -20. Each
        // branch also sets the matching type entry.
        Status errStatus = Status.BAD_REQUEST;
        if (!isAnonRequest)
        {
            if (eb.getErrorCode() == -16)
            {
                eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_NOT_FOUND));
                errStatus = Status.NOT_FOUND;
            }
            else if (eb.getErrorCode() == -20
                    || eb.getErrorCode() == -18)
            {
                eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_FORBIDDEN));
                errStatus = Status.FORBIDDEN;
            }
            else
            {
                eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_BAD_REQUEST));
                errStatus = Status.BAD_REQUEST;
            }
        }
        else
        {
            // Anonymous callers always get 401 whatever the internal code was, so the
            // code-to-status mapping above never applies to them.
            eb.setType(F_TYPE_URLS.get(HttpURLConnection.HTTP_UNAUTHORIZED));
            errStatus = Status.UNAUTHORIZED;

            // This is logged before the bean is wiped below, so the trace keeps the real title,
            // detail and code.
            Report.trace("idcrest", String.format("Anonymous request triggered a 401 error response: %s",
                    eb.toString()), null);

            // set some dummy content in the error bean to not expose any internal details
            eb.setTitle("Unauthorized");
            eb.setDetail(null);
            eb.setErrorKey(null);
            eb.setErrorCode(0);
        }

        return eb.getResponse(errStatus);
    }

    /**
     *  Constructs error response after a service call made by a rest implementation.
     *
     *  @param restImpl the rest implementation whose binder holds "StatusCode" and "StatusMessage"
     *  @param se possible exception with error code and message
     *  @param title title to set for error response
     *  @return the final error response object
     */
    public static Response constructErrorAfterInternalServiceCall(RestImplementationBase restImpl, ServiceException se, String title)
    {
        return constructErrorAfterInternalServiceCall(restImpl.m_binder, se, title);
    }

    /**
     *  Populate an ErrorBean instance from various possible data sources
     *
     *  @param eb the error bean to populate with data
     *  @param binder possible data binder with local "StatusCode" and "StatusMessage"
     *  @param se possible exception with error code and message
     */
    public static void populateErrorBeanFromServiceError(ErrorBean eb, DataBinder binder, ServiceException se)
    {
        // statusCode stays null when there is no binder, so the code then comes from the exception
        // or falls back to -1.
        String statusCode = null;
        if (binder == null)
        {
            // Without a binder there is no message source, so a fixed detail is used and the error
            // key is left untouched.
            eb.setDetail("Unknown Error");
        }
        else
        {
            String statusMessage = binder.getLocal("StatusMessage");

            if (statusMessage != null && !statusMessage.isEmpty())
            {
                // StatusMessage may hold an encoded message, so it is localized with a null
                // context before it becomes the detail. A missing or empty message leaves the
                // detail as it was.
                eb.setDetail(LocaleResources.localizeMessage(statusMessage, null));
            }

            String statusMessageKey = binder.getLocal("StatusMessageKey");

            if (statusMessageKey != null && !statusMessageKey.isEmpty())
            {
                // The key is stored unlocalized; the access check at the end of this method
                // searches it for a substring.
                eb.setErrorKey(statusMessageKey);
            }

            statusCode = binder.getLocal("StatusCode");
        }

        // Precedence for the code is a non-empty StatusCode local first, then the exception's
        // m_errorCode, then -1.
        if (statusCode != null && !statusCode.isEmpty())
        {
            // A non-numeric StatusCode such as "abc" parses to the default -1 rather than failing.
            // The access check below can then upgrade that -1.
            int errorCode = NumberUtils.parseInteger(statusCode, -1);
            eb.setErrorCode(errorCode);
        }
        else if (se != null)
        {
            eb.setErrorCode(se.m_errorCode);
        }
        else
        {
            eb.setErrorCode(-1);
        }

        // REST is currently defaulting to -1 if it doesn't find an applicable code, however it's possible
        // to arrive here without an actual error code. Before we finalize we should at least
        // ensure that we have the right error code for insufficient access
        if (eb.getErrorCode() == -1 &&
                eb.getErrorKey() != null && eb.getErrorKey().contains("csUserInsufficientAccess"))
        {
            // Example: the code resolved to -1 and the key contains csUserInsufficientAccess, so
            // the code becomes -20, which constructErrorAfterInternalServiceCall maps to 403. Only
            // an exact -1 is upgraded; any other code is kept.
            eb.setErrorCode(-20);
        }
    }

    /**
     *  Constructs and populates a response object representing a successful POST request resulting
     *  in an object within Content Server being successfully created. If supplied the URI of the
     *  created object will be inserted into the final response
     *
     *  @param location the URI of the final object
     *  @return the final response object
     */
    public static Response construct201CreatedResponse(URI location)
    {
        // created(location) sets the Location header and already implies 201, so status(CREATED)
        // only restates it. Without a location the response is a bare 201.
        if (location != null)
        {
            return Response.created(location).status(Status.CREATED).build();
        }
        return Response.status(Status.CREATED).build();
    }

    /**
     *  Constructs and populates a response object representing a successful request with no content
     *  to return. If supplied the URI of the object will be inserted into the final response
     *
     *  @param location the URI of the final object
     *  @return the final response object
     */
    public static Response construct204NoContentResponse(URI location)
    {
        if (location != null)
        {
            // Response.created is used here only to attach the Location header; the following
            // status call replaces its 201 with 204.
            return Response.created(location).status(Status.NO_CONTENT).build();
        }
        return Response.status(Status.NO_CONTENT).build();
    }

    /**
     *  Creates and populates a file download Rest response
     *
     *  @param restImpl the rest implementation that triggered this response
     *  @param cacheDownloadOverRESTToFileSystem boolean indicating whether file downloads should
     *         be written to a temporary folder as opposed to stream response.
     *  @return the final response object
     */
    public static Response constructFileResponse(RestImplementationBase restImpl,
                                                 boolean cacheDownloadOverRESTToFileSystem)
    {
        // All download inputs come from the implementation's binder and stream wrapper, which the
        // service call must already have filled.
        DataBinder binder = restImpl.m_binder;
        String fileName = binder.getLocal("FileName");

        // Cached mode serves the file already written to FilePath and ignores the stream wrapper
        // entirely. A missing file gives 404, or 401 for anonymous callers.
        if (cacheDownloadOverRESTToFileSystem)
        {
            String filePath = binder.getLocal("FilePath");

            File file = new File(filePath);
            if (file.exists())
            {
                // The File entity is written by the framework itself, so no Content-Length or
                // custom headers are set on this path.
                ResponseBuilder builder = Response.ok(file);
                builder.header("Content-Disposition", "attachment; filename=" + fileName);
                builder = builder.type(MediaType.APPLICATION_OCTET_STREAM);
                return builder.build();
            }
            else
            {
                return construct404ErrorResponse(restImpl.isAnonymous(),
                      "Downloading Document Failed", "Unable to Download. " +
                      "File downloaded to the temporary path not found.");
            }
        }

        // With no stream wrapper there is nothing to send, so 404 is returned before any range or
        // header logic runs.
        if (restImpl.m_streamWrapper == null)
        {
            return construct404ErrorResponse(restImpl.isAnonymous(),
                    "Downloading Document Failed", "Unable to Download. File not found.");
        }

        // When the environment value HTTP_DEFAULT_RESPONSE_HEADER contains "416" past its first
        // character, an empty 416 response is returned instead of the file.
        String defaultRespHeader = binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
        if (Report.m_verbose)
        {
            Report.trace("idcrest",
                "HTTP_DEFAULT_RESPONSE_HEADER was set to: " + defaultRespHeader, null);
        }
        if (defaultRespHeader != null && defaultRespHeader.indexOf("416") > 0)
        {
            //return "Requested Range Not Satisfiable"
            ResponseBuilder builder = Response.status(Status.REQUESTED_RANGE_NOT_SATISFIABLE).entity("");

            //no stream is sent, so clean up deferred temp files now
            restImpl.cleanUpDeferredTempFiles();

            //concat any custom response headers
            builder = copyCustomHeadersToResponse(builder, restImpl.m_customHttpHeaders);
            return builder.build();
        }

        // For a range request, the wrapper's length is narrowed to the range length. The copy loop
        // also resets remainingBytes from m_rangeLength, so it stops at the end of the range.
        if (restImpl.m_streamWrapper.m_isRangeStream)
        {
            try {
                restImpl.m_streamWrapper.m_streamLength = restImpl.m_streamWrapper.m_rangeLength;

                StreamingOutput stream = copyInStreamToStreamingOutput(restImpl.m_streamWrapper);
                // Wrapped so deferred temp files are removed only after the body is written,
                // whether the write finishes or fails.
                stream = cleanUpDeferredTempFilesAfterStreaming(stream, restImpl);

                ResponseBuilder builder = Response.status(Status.PARTIAL_CONTENT).entity(stream);
                builder = builder.type(MediaType.APPLICATION_OCTET_STREAM);
                // Content-Length equals m_rangeLength, matching the number of bytes the copy loop
                // will send for the range.
                builder = builder.header("Content-Length", restImpl.m_streamWrapper.m_rangeLength);

                //concat any custom response headers
                builder = copyCustomHeadersToResponse(builder, restImpl.m_customHttpHeaders);
                return builder.build();

            } catch (Exception e) {
                // Only failures while building the 206 response are caught here and turned into a
                // 500 (401 for anonymous callers). Copy errors happen later, when the framework
                // calls write.
                Report.warning("idcrest", "error downloading document", e);
                return construct500ErrorResponse(restImpl.isAnonymous(), "Downloading Document Failed", e.getMessage());
            }
        }

        // The default Content-Length is whatever length the wrapper already holds; the deferred
        // branch may replace it.
        long contentLength = restImpl.m_streamWrapper.m_streamLength;
        ResponseBuilder builder;

        // With deferred cleanup the body is a StreamingOutput, so cleanup can follow the write.
        // The copy loop reads m_hasStreamLength only when write runs, so getStreamContentLength
        // below still affects it even though it is called after the stream is created.
        if (restImpl.isTempFileCleanupDeferredForRestResponse())
        {
            StreamingOutput stream = copyInStreamToStreamingOutput(restImpl.m_streamWrapper);
            stream = cleanUpDeferredTempFilesAfterStreaming(stream, restImpl);

            builder = Response.ok(stream);
            contentLength = getStreamContentLength(restImpl.m_streamWrapper);
        }
        else
        {
            // Otherwise the raw input stream is handed to the framework, which copies it without
            // the wrapper's length bookkeeping.
            builder = Response.ok(restImpl.m_streamWrapper.m_inStream);
        }

        boolean noSaveAs = DataBinderUtils.getLocalBoolean(binder, "noSaveAs", false);
        // noSaveAs true gives "inline", otherwise "attachment"; the filename follows unchanged, as
        // in "attachment; filename=report.pdf".
        String disposition = getReturnDispositionHeader(binder);

        builder = builder.header("Content-Disposition", disposition + "; filename=" + fileName);
        // For a stream of unknown length with no file on disk, this is whatever m_streamLength
        // held.
        builder = builder.header("Content-Length", contentLength);
        builder = builder.type(MediaType.APPLICATION_OCTET_STREAM);
        return builder.build();
    }

    /**
     *  Creates and populates a file download response from a temporary file, which is deleted
     *  once it has been streamed.
     *
     *  @param restImpl the rest implementation returning the file download
     *  @return the final response
     */
    public static Response constructTempFileResponse(RestImplementationBase restImpl)
    {
        // The wrapper's file is checked up front, so a missing temp file yields 404 (401 for
        // anonymous callers) rather than a failure during the later write.
        File file = new File(restImpl.m_streamWrapper.m_filePath);
        if (file.exists())
        {
            String fname = restImpl.m_streamWrapper.m_clientFileName;
            // The defaults "file" and application/octet-stream keep the headers well formed when
            // the wrapper lacks a client name or content type.
            if (StringUtils.isNullOrEmpty(fname))
            {
                fname = "file";
            }
            String type = restImpl.m_streamWrapper.m_dataType;
            if (StringUtils.isNullOrEmpty(type))
            {
                type = MediaType.APPLICATION_OCTET_STREAM;
            }

            // deleteFile=true makes the copy loop's finally block remove m_filePath after the body
            // is written or the write fails, so the temp file serves exactly one response.
            StreamingOutput stream = copyInStreamToStreamingOutput(restImpl.m_streamWrapper, true);
            ResponseBuilder builder = Response.ok(stream);
            String disposition = getReturnDispositionHeader(restImpl.m_binder);

            builder = builder.header("Content-Disposition", disposition + "; filename=" + fname);
            // Content-Length is the on-disk size measured now, before streaming begins.
            builder = builder.header("Content-Length", Long.toString(file.length()));
            builder = builder.type(type);
            return builder.build();
        }
        else
        {
            return construct404ErrorResponse(restImpl.isAnonymous(),
                    "Downloading Failed", "Unable to Download." +
                    " File downloaded to the temporary path not found.");
        }
    }

    /**
     * Shared by both download builders: the noSaveAs local, read as a boolean that defaults to
     * false, selects "inline" instead of "attachment".
     */
    private static String getReturnDispositionHeader(DataBinder binder)
    {
        boolean noSaveAs = DataBinderUtils.getLocalBoolean(binder, "noSaveAs", false);
        String disposition = "attachment";
        if (noSaveAs)
        {
            disposition = "inline";
        }
        return disposition;
    }

    /**
     *  Read the stream wrapper into a byte array and return that array
     *
     *  @param streamWrapper the stream wrapper to read
     *
     *  @return the bytes read from the stream
     *
     *  @throws IOException
     */
    @Deprecated
    public static byte[] getByteArrayFromStreamWrapper(DataStreamWrapper streamWrapper) throws IOException
    {
        // The known stream length sizes the buffer up front. The whole stream is held in memory,
        // unlike in the streaming builders.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) streamWrapper.m_streamLength);
        DataStreamWrapperUtils.copyInStreamToOutputStream(streamWrapper, os);
        return os.toByteArray();
    }

    /**
     *  Copy a set of custom headers to a response object
     *
     *  @param builder the response builder
     *  @param customHttpHeaders the additional headers to include in the response
     *  @return the response builder with the headers added
     */
    public static ResponseBuilder copyCustomHeadersToResponse(ResponseBuilder builder, HttpHeaders customHttpHeaders)
    {
        // A null header set leaves the builder unchanged.
        if (customHttpHeaders != null)
        {
            for (HttpHeader header : customHttpHeaders.m_httpHeaders)
            {
                if (Report.m_verbose)
                {
                    Report.trace("idcrest", "copy custom header: " + header.m_key + " -- " + header.m_value, null);
                }
                // header() adds a value rather than replacing one, so a key that appears twice in
                // m_httpHeaders is sent twice.
                builder = builder.header(header.m_key, header.m_value);
            }
        }
        return builder;
    }

    /**
     * If the stream does not know its own length then we need to use the file length.
     * The stream length infers the value of Content-Length in the response
     */
    private static long getStreamContentLength(DataStreamWrapper streamWrapper)
    {
        // A length is filled in only when the wrapper has none and has a file path to measure; an
        // existing length is never overwritten.
        if (!streamWrapper.m_hasStreamLength &&  streamWrapper.m_filePath != null)
        {
            File file = new File(streamWrapper.m_filePath);
            if (file.exists())
            {
                // Setting m_hasStreamLength and m_remainingBytes together switches the copy loop
                // into known-length mode. In that mode it stops after exactly this many bytes and
                // treats an early EOF as an error.
                streamWrapper.m_streamLength = file.length();
                streamWrapper.m_hasStreamLength = true;
                streamWrapper.m_remainingBytes = streamWrapper.m_streamLength;
            }
        }
        // With no length and no file, the wrapper's current m_streamLength is returned unchanged.
        return streamWrapper.m_streamLength;
    }

    /**
     *  Wraps the provided Streaming Output to remove any deferred temporary files once the stream is written.
     *
     *  @param stream the stream to wrap with deferred temp file cleanup
     *  @param restImpl the rest implementation owning the deferred temporary files
     *
     *  @return the wrapped Streaming Output
     */
    private static StreamingOutput cleanUpDeferredTempFilesAfterStreaming(StreamingOutput stream, RestImplementationBase restImpl)
    {
        // Without deferred cleanup there is nothing to release after the write, so the original
        // stream is returned unwrapped.
        if (!restImpl.isTempFileCleanupDeferredForRestResponse())
        {
            return stream;
        }

        return new StreamingOutput()
        {
            @Override
            public void write(OutputStream os) throws IOException
            {
                try
                {
                    stream.write(os);
                }
                finally
                {
                    // Runs in finally, so the temp files are released even when the copy throws,
                    // for example on a client disconnect.
                    restImpl.cleanUpDeferredTempFiles();
                }
            }
        };
    }

    /**
     *  Construct a streaming output to return a stream
     *
     *  @param - streamWrapper the StreamWrapper to output
     *  @return the final StreamingOutput object
     */
    public static StreamingOutput copyInStreamToStreamingOutput(final DataStreamWrapper streamWrapper)
    {
        // Convenience overload that keeps the wrapper's file after streaming.
        return copyInStreamToStreamingOutput(streamWrapper, false);
    }

    /**
     *  Construct a streaming output to return a stream
     *  @param - streamWrapper the StreamWrapper to output
     *  @param - deleteFile should streamWrapper file be delete upon reaching end of stream
     *  @return the final StreamingOutput object
     */
    public static StreamingOutput copyInStreamToStreamingOutput(final DataStreamWrapper streamWrapper, final boolean deleteFile)
    {
        return new StreamingOutput()
        {
            @Override
            public void write(OutputStream os) throws IOException
            {
                // The file-backed stream is opened lazily, only when no input stream is active
                // yet, so the response can be built before any file is opened.
                if (!streamWrapper.m_inStreamActive)
                {
                    DataStreamWrapperUtils.openFileStream(streamWrapper);
                }

                InputStream in = streamWrapper.m_inStream;
                boolean hasLength = streamWrapper.m_hasStreamLength;

                // Ensures m_streamingBuffer exists. The buffer may already hold bytes, described
                // by m_startBufferByte and m_numBufferBytes, and the loop writes those before
                // reusing the buffer.
                streamWrapper.checkCreateStreamingBuffer(streamWrapper);

                byte[] buf = streamWrapper.m_streamingBuffer;
                int bufLen = buf.length;
                int halfBufLen = bufLen / 2;
                // A snapshot of the bytes already buffered when writing starts; it appears only in
                // the unknown-length error message.
                int numBytesRead = streamWrapper.m_numBufferBytes;

                try
                {
                    if (streamWrapper.m_isRangeStream)
                    {
                        // For a range, remainingBytes starts at the range length, so the loop
                        // stops at the range end even if the underlying stream holds more.
                        streamWrapper.m_remainingBytes = streamWrapper.m_rangeLength;
                    }

                    while (true)
                    {
                        // Reads append after the bytes already buffered. With an 8192-byte buffer,
                        // start 0 and 5000 bytes buffered, the next read may fill 3192 bytes.
                        int startReadBufByte = streamWrapper.m_startBufferByte + streamWrapper.m_numBufferBytes;
                        int numBytesToRead = bufLen - startReadBufByte;

                        // Meaningful only when the length is known; for unknown lengths the loop
                        // ends on EOF instead.
                        boolean noBytesLeft = (hasLength && streamWrapper.m_remainingBytes <= 0);

                        // Check if we need to flush the current contents of the buffer -
                        // i.e. there aren't many bytes left in the buffer, or we expect no more data from the stream.
                        if (numBytesToRead < halfBufLen || noBytesLeft)
                        {
                            // flush the current contents of the buffer
                            if (streamWrapper.m_numBufferBytes > 0)
                            {
                                // Continuing the example, 3192 free bytes is below half of 8192
                                // (4096), so the 5000 buffered bytes are written and the next read
                                // targets the whole buffer. m_isWritingBytes stays true if the
                                // write throws, which tells the catch block that a write was in
                                // progress.
                                streamWrapper.m_isWritingBytes = true;
                                os.write(buf, streamWrapper.m_startBufferByte, streamWrapper.m_numBufferBytes);
                                streamWrapper.m_isWritingBytes = false;
                            }
                            // reset the buffer; start a new read into the entire buffer.
                            streamWrapper.m_startBufferByte = 0;
                            streamWrapper.m_numBufferBytes = 0;
                            startReadBufByte = 0;
                            numBytesToRead = bufLen;

                            // we've written all the bytes we have, now return if we think we've read everything.
                            if (noBytesLeft)
                            {
                                // The loop ends here only after the last buffered bytes have been
                                // written.
                                break;
                            }
                        }

                        // reduce numBytesToRead if we know exactly how many more bytes we need.
                        if (hasLength && numBytesToRead > streamWrapper.m_remainingBytes)
                        {
                            // The cast cannot overflow, because the value is below numBytesToRead,
                            // which is at most the buffer length. For example, 300 bytes left caps
                            // a read of 8192 at 300.
                            numBytesToRead = (int) streamWrapper.m_remainingBytes;
                        }

                        streamWrapper.m_isReadingBytes = true;
                        // read may return fewer bytes than asked; the loop simply reads again, and
                        // -1 marks the end of the stream.
                        int nread = in.read(buf, startReadBufByte, numBytesToRead);
                        streamWrapper.m_isReadingBytes = false;

                        if (nread > 0)
                        {
                            streamWrapper.m_numBufferBytes += nread;

                            // Remaining and transferred counts are updated even for unknown
                            // lengths; only the hasLength checks act on the remaining count.
                            streamWrapper.m_remainingBytes -= nread;
                            streamWrapper.m_transferedBytes += nread;
                        }
                        else
                        // We can't read any more from the stream.
                        {
                            // Unexpectedly getting an EOF / zero bytes before we've read the entire
                            // expected length of the stream is an error.
                            if (hasLength)
                            {
                                // With a known length, reaching here means bytes were still
                                // expected (zero remaining exits earlier), so EOF or a zero-byte
                                // read is an error. A zero-byte read is also traced.
                                if (nread == 0)
                                {
                                    Report.trace("system", "Unexpected read of zero bytes from a stream "
                                                    + streamWrapper.m_streamId, null);
                                }
                                throw new IOException("!csEofOnReadingStream");
                            }

                            // flush any remaining bytes in the buffer
                            if (streamWrapper.m_numBufferBytes > 0)
                            {
                                // For unknown lengths EOF is the normal end: leftover buffered
                                // bytes are written before leaving the loop.
                                streamWrapper.m_isWritingBytes = true;
                                os.write(buf, streamWrapper.m_startBufferByte, streamWrapper.m_numBufferBytes);
                                streamWrapper.m_isWritingBytes = false;
                            }
                            break; // done
                        }

                    }// while (true)

                    // Flushed only after the whole body is written; on error the exception below
                    // is thrown instead.
                    os.flush();

                } catch (IOException e) {

                    // Every IOException, including the early-EOF one above, is rethrown under a
                    // localized key naming the stream, with the original as its cause.
                    String prevErrMsg = e.getMessage();
                    if (streamWrapper.m_isWritingBytes)
                    {
                        prevErrMsg = LocaleUtils.encodeMessage(
                                "csUnableToFinishedReadingBytesBeingWritten", prevErrMsg);
                    }

                    // Known length reports the stream id plus the remaining, total and transferred
                    // counts, such as "1000", "5000", "4000". Unknown length reports the id and
                    // the initially buffered count.
                    String errStr = (hasLength) ? "csUnableToFinishReadingStreamWithLength"
                                                : "csUnableToFinishReadingStream";
                    Object[] o = (hasLength)
                                        ? new Object[] {streamWrapper.m_streamId,
                                                        ""+streamWrapper.m_remainingBytes,
                                                        ""+streamWrapper.m_streamLength,
                                                        ""+streamWrapper.m_transferedBytes}
                                        : new Object[] {streamWrapper.m_streamId, ""+numBytesRead};

                    String errMsg = LocaleUtils.encodeMessage(errStr, prevErrMsg, o);

                    IOException retError = new IOException(errMsg);
                    retError.initCause(e);
                    throw retError;

                } finally {

                    // Runs on success and failure, so the input stream is always closed. A close
                    // failure is only traced, so it cannot mask the copy's own result.
                    if (in != null)
                    {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Report.trace("system", "Unable to close instream " + e.getMessage(), null);
                        }
                    }
                    // Deletion follows the close, so the file is no longer held open when it is
                    // removed.
                    if (deleteFile && streamWrapper.m_filePath != null)
                    {
                        FileUtils.deleteFile(streamWrapper.m_filePath);
                    }
                }
            }
        };
    }

    /**
     *  Return the description and version of this class
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release descriptor string; arg is not used.
        return "releaseInfo=" + "dev" + ",releaseRevision=" + "$Rev: 175485 $";
    }

    /**
     * Global static mapping of important error codes to their non-vendor specific url references
     */
    public static final Map<Integer, String> F_TYPE_URLS;

    // Static Constructor
    static
    {
        // Filled once at class load with one reference per status the builders use: 400, 401, 403,
        // 404, 409 and 500. A lookup for any other status returns null.
        Map<Integer, String> map = new HashMap<>();
        map.put(HttpURLConnection.HTTP_BAD_REQUEST,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-400-bad-request");
        map.put(HttpURLConnection.HTTP_UNAUTHORIZED,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-401-unauthorized");
        map.put(HttpURLConnection.HTTP_FORBIDDEN,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-403-forbidden");
        map.put(HttpURLConnection.HTTP_NOT_FOUND,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-404-not-found");
        map.put(HttpURLConnection.HTTP_CONFLICT,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-409-conflict");
        map.put(HttpURLConnection.HTTP_INTERNAL_ERROR,
                "https://www.rfc-editor.org/rfc/rfc9110.html#name-500-internal-server-error");
        // Wrapped as unmodifiable so callers sharing this static map cannot change its entries.
        F_TYPE_URLS = Collections.unmodifiableMap(map);
    }

}
