/*
 * A client of the OCI Object Storage service; ObjectStorageClientImpl is the one implementation.
 */
package zendatra.filestore.ociobjectstorage.client;

import zendatra.filestore.ociobjectstorage.client.model.ObjectStorageObject;

public interface ObjectStorageClient
{
    /**
     * The object's headers; throws ObjectStorageObjectNotFoundException when it does not exist.
     */
    ObjectStorageObject getObject(String bucketName, String objectName);
}
