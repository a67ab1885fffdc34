/*
 * Object uploads from a file: in one PUT (Content-MD5 checked by the service), or in parts
 * (create the upload, PUT the parts from a thread pool, commit them in order; abort on failure).
 * A temporary object carries x-delete-after, TemporaryObjectExpirationSeconds from now.
 */
package zendatra.filestore.ociobjectstorage.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.FutureTask;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonReader;

import org.apache.commons.io.input.BoundedInputStream;

import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.internal.UploadResult;
import zendatra.server.libserver.util.LibraryServerIOUtilities;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.Response;
import oracle.objectstorage.api.retry.IRetryStrategy;

/**
 * Stateless static helpers; every request goes through ObjectStorageGenericUtilities.send, so the
 * caller's retry strategy applies to each request, and each part of a multipart upload is retried
 * on its own.
 */
public class ObjectStorageUploadUtilities
{
    /**
     * Uploads length bytes of the file from offset as the object, with the given base64
     * Content-MD5 (may be null) and custom headers (opc-meta-*, Content-Type).
     */
    public static UploadResult createObjectFromFile(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName, File source, long offset, long length,
            String contentMd5Base64, boolean isTemporaryObject, Map<String, String> customHeaders, UploadResult result)
    {
        // The caller's headers are copied, so the map passed in is not changed; the headers set
        // next replace any custom value under the same name.
        Map<String, String> headers = new LinkedHashMap<String, String>(customHeaders);
        // The slice sent is cut to exactly length bytes, so this header matches the body.
        headers.put("Content-Length", Long.toString(length));
        if (contentMd5Base64 != null)
        {
            headers.put("Content-MD5", contentMd5Base64);
        }
        addExpiry(config, isTemporaryObject, headers);
        // The body supplier opens a new slice of the file for each attempt, so a retried PUT sends
        // the same bytes from the offset again.
        Response response = ObjectStorageGenericUtilities.send(session, config, retryStrategy, "PUT",
            ObjectStorageGenericUtilities.path(session, config, bucketName, "o", objectName), headers,
            () -> slice(source, offset, length));
        // etag and request id are read from the reply of the successful attempt.
        result.setUploaded(response.getHeader("etag"), response.getHeader("opc-request-id"));
        return result;
    }

    /**
     * Uploads the file in parts of the config's part size, at most MaxThreadsPerUpload at a time
     * on the pool (in this thread when it is null).
     */
    public static UploadResult createObjectFromFileUsingMultipartMultiThreaded(ISession session,
            ObjectStorageClientConfig config, IRetryStrategy retryStrategy, String bucketName, String objectName,
            boolean isTemporaryObject, File source, ExecutorService threadPool, boolean isAbortOnFailure,
            Map<String, String> customHeaders, Map<String, String> partCustomHeaders, UploadResult result)
    {
        // File.length() is 0 for a missing file; that case, like an empty file, ends up as a
        // single part of length 0.
        long fileSize = source.length();
        long segmentSize = config.getPartSize();
        Map<String, String> headers = new LinkedHashMap<String, String>(customHeaders);
        addExpiry(config, isTemporaryObject, headers);
        // The create request's body is {"object": objectName}; the custom headers and any expiry
        // go on this request, not on the parts.
        byte[] create = Json.createObjectBuilder().add("object", objectName).build().toString()
            .getBytes(StandardCharsets.UTF_8);
        String uploadPath = ObjectStorageGenericUtilities.path(session, config, bucketName, "u", null);
        // POST to /n/ns/b/bucket/u starts the upload; its reply carries the uploadId that every
        // later request needs.
        Response created = ObjectStorageGenericUtilities.send(session, config, retryStrategy, "POST", uploadPath,
            headers, () -> new ByteArrayInputStream(create));
        String uploadId;
        try (InputStream in = created.getBody(); JsonReader reader = Json.createReader(in))
        {
            uploadId = reader.readObject().getString("uploadId");
        }
        catch (IOException e)
        {
            throw new ObjectStorageException(-1, "ReadFailed", "No upload id for " + objectName, null, e,
                config.isMiniStackTraceStoredInExceptionDetail());
        }
        // The parts, the commit and the abort all use this path: /u/{object}?uploadId=..., plus
        // the part number for each part.
        String objectPath = ObjectStorageGenericUtilities.path(session, config, bucketName, "u", objectName)
            + "?uploadId=" + ObjectStorageGenericUtilities.encode(uploadId);
        try
        {
            // Permits bound how many parts are in flight: with 4 permits and 10 parts, the fifth
            // acquire blocks this thread until a running part releases its permit.
            Semaphore slots = new Semaphore(Math.max(1, config.getMaxThreadsPerUpload()));
            List<Future<String>> parts = new ArrayList<Future<String>>();
            // The parts.isEmpty() test makes an empty file send one part of length 0. A 25 MB file
            // with 10 MB parts goes as offsets 0, 10 and 20 MB with lengths 10, 10 and 5 MB.
            for (long offset = 0; offset < fileSize || parts.isEmpty(); offset += segmentSize)
            {
                long partOffset = offset;
                long partLength = Math.min(segmentSize, fileSize - offset);
                // Part numbers start at 1 and follow file order, because parts.size() is read
                // before this part is added.
                String partPath = objectPath + "&uploadPartNum=" + (parts.size() + 1);
                slots.acquire();
                FutureTask<String> part = new FutureTask<String>(() ->
                {
                    try
                    {
                        Map<String, String> partHeaders = new LinkedHashMap<String, String>(partCustomHeaders);
                        partHeaders.put("Content-Length", Long.toString(partLength));
                        // The checksum comes from a separate read of the same slice before the
                        // PUT, so the service can check each part's content.
                        partHeaders.put("Content-MD5", md5Base64(slice(source, partOffset, partLength)));
                        return ObjectStorageGenericUtilities.send(session, config, retryStrategy, "PUT", partPath,
                            partHeaders, () -> slice(source, partOffset, partLength)).getHeader("etag");
                    }
                    finally
                    {
                        // The permit is released in finally, so a failed part frees its slot too.
                        slots.release();
                    }
                });
                // A failing part does not stop the loop: its exception stays in its FutureTask and
                // surfaces at get() below.
                submit(config, threadPool, part);
                parts.add(part);
            }
            // Results are read in part order; get() waits for each part, and the first failed part
            // ends the loop with an ExecutionException.
            JsonArrayBuilder commit = Json.createArrayBuilder();
            for (int i = 0; i < parts.size(); i++)
            {
                commit.add(Json.createObjectBuilder().add("partNum", i + 1).add("etag", parts.get(i).get()));
            }
            byte[] body = Json.createObjectBuilder().add("partsToCommit", commit).build().toString()
                .getBytes(StandardCharsets.UTF_8);
            // The commit lists every part with its etag.
            Response committed = ObjectStorageGenericUtilities.send(session, config, retryStrategy, "POST", objectPath,
                Collections.emptyMap(), () -> new ByteArrayInputStream(body));
            result.setUploaded(committed.getHeader("etag"), committed.getHeader("opc-request-id"));
            return result;
        }
        catch (RuntimeException | InterruptedException | ExecutionException e)
        {
            // The abort DELETE of the upload path runs only when asked for, and a failure to abort
            // does not replace the original error.
            if (isAbortOnFailure)
            {
                try
                {
                    ObjectStorageGenericUtilities.send(session, config, retryStrategy, "DELETE", objectPath,
                        Collections.emptyMap(), null);
                }
                catch (ObjectStorageException abortFailure)
                {
                    e.addSuppressed(abortFailure);
                }
            }
            // An ExecutionException is unwrapped, so a part's own ObjectStorageException reaches
            // the caller unchanged.
            Throwable cause = (e instanceof ExecutionException) ? e.getCause() : e;
            if (cause instanceof ObjectStorageException)
            {
                throw (ObjectStorageException) cause;
            }
            // Other failures become status -1 with code UploadFailed: an interrupt, or an
            // IOException from reading a part for its checksum.
            throw new ObjectStorageException(-1, "UploadFailed", "Unable to upload " + objectName + " in parts: " + cause,
                null, cause, config.isMiniStackTraceStoredInExceptionDetail());
        }
    }

    /** Hands the task to the pool, trying again MaximumAttemptsToQueueTask times when it is full. */
    private static void submit(ObjectStorageClientConfig config, ExecutorService threadPool, FutureTask<String> task)
            throws InterruptedException
    {
        // A null pool skips the loop, so the task runs in the calling thread. With
        // MaximumAttemptsToQueueTask 3, a full pool gives three tries with sleeps of 100 and 200
        // ms between them, after which the task runs here.
        for (int attempt = 1; threadPool != null; attempt++)
        {
            try
            {
                threadPool.execute(task);
                return;
            }
            catch (RejectedExecutionException e)
            {
                if (attempt >= config.getMaximumAttemptsToQueueTask())
                {
                    break;
                }
                Thread.sleep(100L * attempt);
            }
        }
        // Running the FutureTask in this thread stores its result or exception, so the later get()
        // behaves as for a pooled task.
        task.run();
    }

    private static void addExpiry(ObjectStorageClientConfig config, boolean isTemporaryObject, Map<String, String> headers)
    {
        if (isTemporaryObject)
        {
            // The value is epoch seconds: with the clock at 1,000,000 s and an expiration of 3600,
            // x-delete-after is 1003600.
            headers.put("x-delete-after",
                Long.toString(System.currentTimeMillis() / 1000 + config.getTemporaryObjectExpirationSeconds()));
        }
    }

    private static InputStream slice(File source, long offset, long length) throws IOException
    {
        InputStream in = new FileInputStream(source);
        // skipNBytes throws EOFException when the file ends before offset.
        in.skipNBytes(offset);
        // The bound stops reading at the end of the part even though the file goes on.
        return BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get();
    }

    private static String md5Base64(InputStream in) throws IOException
    {
        // The stream is read to the end into a null output; the checksum the helper returns in hex
        // is converted to base64, the form the Content-MD5 header uses.
        return LibraryServerIOUtilities.convertHexEncodedToBase64Encoded(
            LibraryServerIOUtilities.pipeStreamGetChecksum(in, true, OutputStream.nullOutputStream(), false));
    }
}
