/*
 * The archive a finished download job produced: its file name, its size in bytes and the link
 * that downloads it.
 */
package zendatra.backgroundjobs.beans;

/**
 * Bean representation of a background job's download.
 *
 */
public class DownloadFileDetails
{
    private String filename;
    private Long filesize;
    private DownloadFileLinks links;

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public Long getFilesize()
    {
        return filesize;
    }

    public void setFilesize(Long filesize)
    {
        this.filesize = filesize;
    }

    public DownloadFileLinks getLinks()
    {
        return links;
    }

    public void setLinks(DownloadFileLinks links)
    {
        this.links = links;
    }
}
