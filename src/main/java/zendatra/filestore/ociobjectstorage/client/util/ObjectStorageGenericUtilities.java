/*
 * Requests of the object storage REST interface through a session: sending with retries and
 * turning failed replies into ObjectStorageException, and the namespace, bucket and object
 * operations (list buckets, object headers, exists, get, delete).
 */
package zendatra.filestore.ociobjectstorage.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageObjectNotFoundException;
import zendatra.filestore.ociobjectstorage.client.model.ObjectStorageObject;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.Response;
import oracle.objectstorage.api.retry.IRetryStrategy;

/**
 * Stateless static helpers: every operation takes the session, config and retry strategy from its
 * caller, and builds its path with path(), which asks the session for the namespace on each call.
 */
public class ObjectStorageGenericUtilities
{
    /**
     * A request body that can be opened again for each attempt.
     */
    public static interface RequestBody
    {
        /**
         * send calls this once per attempt, so each call must return a new stream from the start
         * of the content; a stream read by a failed attempt cannot be sent again.
         */
        InputStream open() throws IOException;
    }

    /**
     * Sends the request, again while the retry strategy allows, and returns the first reply
     * below 300. A 404 of an object raises ObjectStorageObjectNotFoundException, any other
     * failure ObjectStorageException.
     */
    public static Response send(ISession session, ObjectStorageClientConfig config, IRetryStrategy retryStrategy,
            String method, String path, Map<String, String> headers, RequestBody body)
    {
        // Start time of the first attempt; each retry check gets the time elapsed since then, so
        // the strategy's time limit covers all attempts together, back-off sleeps included.
        long start = System.currentTimeMillis();
        // Attempts are counted from 1, so the first failure asks shouldRetry(1, ...); with the
        // back-off strategy that gives a 100 ms wait, then 200 ms, 400 ms and so on.
        for (int attempts = 1; ; attempts++)
        {
            Response response = null;
            IOException failure = null;
            try
            {
                // The body is opened here, inside the try, so that an IOException while opening it
                // is handled like a failed send and can be retried.
                response = session.send(method, path, headers, (body == null) ? null : body.open());
            }
            catch (IOException e)
            {
                failure = e;
            }
            // -1 stands for "no reply"; the back-off strategies treat it as retryable, like 429.
            int status = (response == null) ? -1 : response.getStatus();
            // Any status below 300 is success; a 3xx is not followed and counts as a failure.
            if (response != null && status < 300)
            {
                return response;
            }
            // The exception is built on every failure, because toException reads and closes the
            // error body; the one from the last attempt is the one thrown.
            ObjectStorageException error = toException(config, method, path, response, failure);
            // A null strategy means a single attempt.
            if (retryStrategy == null || !retryStrategy.shouldRetry(attempts, System.currentTimeMillis() - start, status))
            {
                throw error;
            }
            try
            {
                Thread.sleep(retryStrategy.getDelayMillis(attempts));
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored and the last request error is thrown in place of
                // InterruptedException, so callers still see a storage failure.
                Thread.currentThread().interrupt();
                throw error;
            }
        }
    }

    private static ObjectStorageException toException(ObjectStorageClientConfig config, String method, String path,
            Response response, IOException failure)
    {
        boolean isMiniStack = config.isMiniStackTraceStoredInExceptionDetail();
        // No reply at all: the status is -1 and the IOException from the send is the cause.
        if (response == null)
        {
            return new ObjectStorageException(-1, "RequestFailed", method + " " + path + " failed: " + failure.getMessage(),
                null, failure, isMiniStack);
        }
        String code = "Unknown";
        String message = method + " " + path + " answered " + response.getStatus();
        // The service's error body is JSON with "code" and "message"; a field that is missing
        // keeps the defaults set above, e.g. code "Unknown".
        try (InputStream in = response.getBody())
        {
            if (in != null)
            {
                JsonObject body = Json.createReader(in).readObject();
                code = body.getString("code", code);
                message = body.getString("message", message);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // no error body: the status says it
        }
        String requestId = response.getHeader("opc-request-id");
        // Only object paths have the segment "/o/", because encode() turns a "/" inside the
        // namespace, bucket or object name into %2F. A 404 whose code ends in BucketNotFound stays
        // a plain ObjectStorageException, so objectExists and doObjectDelete report a missing
        // bucket as an error rather than false.
        if (response.getStatus() == 404 && path.contains("/o/") && !code.endsWith("BucketNotFound"))
        {
            return new ObjectStorageObjectNotFoundException(code, message, requestId, isMiniStack);
        }
        return new ObjectStorageException(response.getStatus(), code, message, requestId, null, isMiniStack);
    }

    public static String getNamespace(ISession session, ObjectStorageClientConfig config)
    {
        try
        {
            // An IOException from the session becomes status -1 with code NamespaceUnavailable.
            return session.getNamespace();
        }
        catch (IOException e)
        {
            throw new ObjectStorageException(-1, "NamespaceUnavailable", "Unable to get the namespace: " + e.getMessage(),
                null, e, config.isMiniStackTraceStoredInExceptionDetail());
        }
    }

    /** /n/{namespace}/b/{bucket}/{kind}/{object}, each part encoded. */
    public static String path(ISession session, ObjectStorageClientConfig config, String bucketName, String kind,
            String objectName)
    {
        // With a null objectName the path ends at the kind, e.g. /n/ns/b/bucket/u for creating a
        // multipart upload.
        return "/n/" + encode(getNamespace(session, config)) + "/b/" + encode(bucketName) + "/" + kind
            + ((objectName == null) ? "" : "/" + encode(objectName));
    }

    public static String encode(String text)
    {
        // URLEncoder encodes for HTML forms, so it turns a space into "+"; a literal "+" has
        // already become %2B. "a b+c" therefore ends as "a%20b%2Bc", and a "/" becomes %2F, so
        // each name stays one path segment.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The names of at most limit buckets of the configured compartment. */
    public static List<String> listBuckets(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, int limit)
    {
        // The compartment id is written through String.valueOf and encoded like any path part.
        String path = "/n/" + encode(getNamespace(session, config)) + "/b?compartmentId="
            + encode(String.valueOf(config.getCompartmentId())) + "&limit=" + limit;
        Response response = send(session, config, retryStrategy, "GET", path, Collections.emptyMap(), null);
        List<String> names = new ArrayList<String>();
        try (InputStream in = response.getBody(); JsonReader reader = Json.createReader(in))
        {
            // The reply is a JSON array of bucket objects, and only each "name" is kept; JSON
            // parse errors are runtime exceptions and pass through uncaught.
            for (JsonValue bucket : reader.readArray())
            {
                names.add(((JsonObject) bucket).getString("name"));
            }
        }
        catch (IOException e)
        {
            // An IOException while reading or closing the reply becomes ReadFailed, and keeps the
            // request id of the reply.
            throw new ObjectStorageException(-1, "ReadFailed", "Unable to read the bucket list: " + e.getMessage(),
                response.getHeader("opc-request-id"), e, config.isMiniStackTraceStoredInExceptionDetail());
        }
        return names;
    }

    /** The object's headers, with lower-case names. */
    public static Map<String, String> getObjectHeaders(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName)
    {
        // HEAD returns no content, only the reply headers, which are the result.
        return send(session, config, retryStrategy, "HEAD", path(session, config, bucketName, "o", objectName),
            Collections.emptyMap(), null).getHeaders();
    }

    public static boolean objectExists(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName)
    {
        // Only ObjectStorageObjectNotFoundException means absent; a missing bucket, throttling
        // beyond the retries and any other failure propagate.
        try
        {
            getObjectHeaders(session, config, retryStrategy, bucketName, objectName);
            return true;
        }
        catch (ObjectStorageObjectNotFoundException e)
        {
            return false;
        }
    }

    public static ObjectStorageObject getObject(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName)
    {
        // The reply headers are wrapped as they are; getMD5 and getMetadata read them later.
        return new ObjectStorageObject(getObjectHeaders(session, config, retryStrategy, bucketName, objectName));
    }

    /** Deletes the object; false when it was not there. */
    public static boolean doObjectDelete(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName)
    {
        // The same not-found rule as objectExists: a missing bucket still throws.
        try
        {
            deleteObject(session, config, retryStrategy, bucketName, objectName);
            return true;
        }
        catch (ObjectStorageObjectNotFoundException e)
        {
            return false;
        }
    }

    /** Deletes the object; throws ObjectStorageObjectNotFoundException when it is not there. */
    public static void deleteObject(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName)
    {
        // The reply is ignored; send has already turned every failure into an exception.
        send(session, config, retryStrategy, "DELETE", path(session, config, bucketName, "o", objectName),
            Collections.emptyMap(), null);
    }
}
