/*
 * An object as its headers describe it (lower-case header names).
 */
package zendatra.filestore.ociobjectstorage.client.model;

import java.util.Map;

import zendatra.server.libserver.util.LibraryServerIOUtilities;

public class ObjectStorageObject
{
    private final Map<String, String> m_headers;

    public ObjectStorageObject(Map<String, String> headers)
    {
        m_headers = headers;
    }

    /**
     * The base64 MD5 of the content: the one the service computed on a single upload
     * (content-md5), else, for an object uploaded in parts, the one the uploader stored as
     * metadata (opc-meta-md5, hex); null when neither is there.
     */
    public String getMD5()
    {
        String md5 = m_headers.get("content-md5");
        String metaMd5 = m_headers.get("opc-meta-md5");
        if (md5 == null && metaMd5 != null && metaMd5.length() == 32)
        {
            md5 = LibraryServerIOUtilities.convertHexEncodedToBase64Encoded(metaMd5);
        }
        return md5;
    }

    public Metadata getMetadata()
    {
        return new Metadata();
    }

    /**
     * The metadata the uploader stored with the object.
     */
    public class Metadata
    {
        /** opc-meta-filesize, or -1 when absent. */
        public long getDocsMetadataFileSize()
        {
            try
            {
                return Long.parseLong(m_headers.getOrDefault("opc-meta-filesize", "-1"));
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
    }
}
