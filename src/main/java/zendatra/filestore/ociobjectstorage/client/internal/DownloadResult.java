/*
 * What a download learnt from the object's headers: the file size and hex MD5 the uploader stored
 * as metadata (opc-meta-filesize, opc-meta-md5), and the bytes sent.
 */
package zendatra.filestore.ociobjectstorage.client.internal;

import java.util.Map;

public class DownloadResult
{
    private long m_docsMetadataFileSize = -1;
    private String m_docsMetadataMD5InHex;
    private long m_contentLength = -1;

    /** Takes the values from reply headers with lower-case names. */
    public void setFromHeaders(Map<String, String> headers)
    {
        m_docsMetadataMD5InHex = headers.get("opc-meta-md5");
        try
        {
            m_docsMetadataFileSize = Long.parseLong(headers.getOrDefault("opc-meta-filesize", "-1"));
            m_contentLength = Long.parseLong(headers.getOrDefault("content-length", "-1"));
        }
        catch (NumberFormatException e)
        {
            m_docsMetadataFileSize = -1;
        }
    }

    /** The size stored as metadata, or -1 when the object has none. */
    public long getDocsMetadataFileSize()
    {
        return m_docsMetadataFileSize;
    }

    public String getDocsMetadataMD5InHex()
    {
        return m_docsMetadataMD5InHex;
    }

    public long getContentLength()
    {
        return m_contentLength;
    }
}
