/*
 * The link to a background job's archive: where it is, its relation, the HTTP method and the
 * media type.
 */
package zendatra.backgroundjobs.beans;

/**
 * Bean representation of the link to a background job's download.
 *
 */
public class DownloadFileLinks
{
    private String href;
    private String rel;
    private String method;
    private String mediaType;

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }

    public String getRel()
    {
        return rel;
    }

    public void setRel(String rel)
    {
        this.rel = rel;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }
}
