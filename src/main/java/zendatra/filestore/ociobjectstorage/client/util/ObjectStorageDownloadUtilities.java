/*
 * Object downloads: a stream of the whole object or of a byte range, and downloads into a file.
 */
package zendatra.filestore.ociobjectstorage.client.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.internal.DownloadResult;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.Response;
import oracle.objectstorage.api.retry.IRetryStrategy;

public class ObjectStorageDownloadUtilities
{
    /**
     * The object's content, or rangeLength bytes from rangeStart (rangeStart -1: all of it); the
     * result takes the metadata of the reply. The caller closes the stream.
     */
    public static InputStream getObjectInputStream(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName, long rangeStart, long rangeLength,
            DownloadResult result)
    {
        Map<String, String> headers = new HashMap<String, String>();
        if (rangeStart >= 0)
        {
            headers.put("Range", "bytes=" + rangeStart + "-" + ((rangeLength > 0) ? "" + (rangeStart + rangeLength - 1) : ""));
        }
        Response response = ObjectStorageGenericUtilities.send(session, config, retryStrategy, "GET",
            ObjectStorageGenericUtilities.path(session, config, bucketName, "o", objectName), headers, null);
        result.setFromHeaders(response.getHeaders());
        return response.getBody();
    }

    /** Downloads the whole object into the file. */
    public static DownloadResult writeObjectToFile(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName, File target, ExecutorService threadPool)
    {
        DownloadResult result = new DownloadResult();
        writeObjectToFileInternal(session, config, retryStrategy, bucketName, objectName, -1L, -1L, target, result);
        return result;
    }

    /**
     * Downloads the object, or the range, into the file. A transfer broken off midway is started
     * again, up to MaxRetriesRetryableDownloadBasedAction times.
     */
    public static void writeObjectToFileInternal(ISession session, ObjectStorageClientConfig config,
            IRetryStrategy retryStrategy, String bucketName, String objectName, long rangeStart, long rangeLength,
            File target, DownloadResult result)
    {
        for (int attempt = 0; ; attempt++)
        {
            try (InputStream in = getObjectInputStream(session, config, retryStrategy, bucketName, objectName,
                    rangeStart, rangeLength, result); OutputStream out = new FileOutputStream(target))
            {
                long copied = in.transferTo(out);
                if (result.getContentLength() >= 0 && copied != result.getContentLength())
                {
                    throw new IOException("Only " + copied + " of " + result.getContentLength() + " bytes arrived");
                }
                return;
            }
            catch (IOException e)
            {
                if (attempt >= config.getMaxRetriesRetryableDownloadBasedAction())
                {
                    throw new ObjectStorageException(-1, "DownloadFailed", "Unable to download " + objectName + " to "
                        + target + ": " + e.getMessage(), null, e, config.isMiniStackTraceStoredInExceptionDetail());
                }
            }
        }
    }
}
