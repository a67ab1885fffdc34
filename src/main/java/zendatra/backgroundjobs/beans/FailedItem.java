/*
 * One item a background job could not process: the item's id (null for an empty item) and why.
 */
package zendatra.backgroundjobs.beans;

/**
 * Bean representation of an item that failed in a background job.
 *
 */
public class FailedItem
{
    private String id;
    private String details;

    public FailedItem()
    {
    }

    public FailedItem(String id, String details)
    {
        this.id = id;
        this.details = details;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDetails()
    {
        return details;
    }

    public void setDetails(String details)
    {
        this.details = details;
    }
}
