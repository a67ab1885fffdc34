/*
 * The object asked for does not exist in the bucket (HTTP 404).
 */
package zendatra.filestore.ociobjectstorage.client.exception;

public class ObjectStorageObjectNotFoundException extends ObjectStorageException
{
    public ObjectStorageObjectNotFoundException(String serviceCode, String message, String opcRequestId,
            boolean isMiniStackTraceInDetail)
    {
        super(404, serviceCode, message, opcRequestId, null, isMiniStackTraceInDetail);
    }
}
