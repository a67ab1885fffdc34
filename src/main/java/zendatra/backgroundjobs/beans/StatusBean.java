/*
 * The progress of one background job, stored as JSON in dJobStatus and handed back verbatim as the
 * job's status: its state, how far it got, the items that failed, the download details of an
 * archive it produced and free-form values.
 */
package zendatra.backgroundjobs.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

/**
 * Bean representation of a background job's status.
 *
 */
public class StatusBean
{
    private boolean completed;
    private int completedPercentage;
    private JobState state;
    private String message;
    private Integer totalItemsCount;
    private int itemsProcessed;
    private int failedItemsCount;
    private List<FailedItem> failedItems;
    private DownloadFileDetails downloadDetails;
    private Map<String, String> values;

    public boolean isCompleted()
    {
        return completed;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    public int getCompletedPercentage()
    {
        return completedPercentage;
    }

    public void setCompletedPercentage(int completedPercentage)
    {
        this.completedPercentage = completedPercentage;
    }

    public JobState getState()
    {
        return state;
    }

    public void setState(JobState state)
    {
        this.state = state;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Integer getTotalItemsCount()
    {
        return totalItemsCount;
    }

    public void setTotalItemsCount(Integer totalItemsCount)
    {
        this.totalItemsCount = totalItemsCount;
    }

    public int getItemsProcessed()
    {
        return itemsProcessed;
    }

    public void setItemsProcessed(int itemsProcessed)
    {
        this.itemsProcessed = itemsProcessed;
    }

    public int getFailedItemsCount()
    {
        return failedItemsCount;
    }

    public void setFailedItemsCount(int failedItemsCount)
    {
        this.failedItemsCount = failedItemsCount;
    }

    public List<FailedItem> getFailedItems()
    {
        return failedItems;
    }

    public void setFailedItems(List<FailedItem> failedItems)
    {
        this.failedItems = failedItems;
    }

    public DownloadFileDetails getDownloadDetails()
    {
        return downloadDetails;
    }

    public void setDownloadDetails(DownloadFileDetails downloadDetails)
    {
        this.downloadDetails = downloadDetails;
    }

    public Map<String, String> getValues()
    {
        return values;
    }

    public void setValues(Map<String, String> values)
    {
        this.values = values;
    }

    /**
     * True once the job has ended: COMPLETED, FAILED or CANCELED.
     */
    @JsonIgnore
    public boolean isTerminalState()
    {
        return state == JobState.COMPLETED || state == JobState.FAILED || state == JobState.CANCELED;
    }
}
