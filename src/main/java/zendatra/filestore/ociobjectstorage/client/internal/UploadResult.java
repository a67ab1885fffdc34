/*
 * The outcome of an upload: whether the object was stored, its ETag and the request id.
 */
package zendatra.filestore.ociobjectstorage.client.internal;

public class UploadResult
{
    private boolean m_isUploadSuccess;
    private String m_eTag;
    private String m_opcRequestId;

    public void setUploaded(String eTag, String opcRequestId)
    {
        m_isUploadSuccess = true;
        m_eTag = eTag;
        m_opcRequestId = opcRequestId;
    }

    public boolean isUploadSuccess()
    {
        return m_isUploadSuccess;
    }

    public String getETag()
    {
        return m_eTag;
    }

    public String getOpcRequestId()
    {
        return m_opcRequestId;
    }
}
