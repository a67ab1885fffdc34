/*
 * Holds the changeable health state of one HTTP endpoint: the host, a failed flag, a count of
 * consecutive failures, and three timestamps for last access, last success and earliest next
 * retry. The class has no logic of its own. The node manager reads and writes these fields through
 * the setters to move a node between active and failed. It also builds its trace and debug
 * messages from toString and getFullDetails.
 */
package zendatra.elasticsearch.node;

import zendatra.common.IdcStringBuilder;

import java.util.Date;

import org.apache.http.HttpHost;

/**
 * Contains information about the ElasticSearch hosts and the basic details.
 */
public class ElasticSearchNode {

    /**
     * None of these fields is volatile or guarded by a lock, and every setter writes straight
     * through with no checks.
     */
    private HttpHost host;
    private boolean isFailed;
    private int failedAttempts;
    private Date lastAccessedTime;
    private Date lastKnownActiveTime;
    private Date nextRetryTime;

    /**
     * Starts the node as active with zero failures, and all three dates stay null until the node
     * is first used or marked failed.
     */
    public ElasticSearchNode(final HttpHost host) {
        this.host = host;
        this.isFailed = false;
        this.failedAttempts = 0;
    }

    /**
     * Copies every value as given, so a caller can build a node in any state, including failed
     * with a null retry time.
     */
    public ElasticSearchNode(HttpHost host, boolean isFailed, int failedAttempts, Date lastAccessedTime,
            Date lastKnownActiveTime, Date nextRetryTime) {
        this.host = host;
        this.isFailed = isFailed;
        this.failedAttempts = failedAttempts;
        this.lastAccessedTime = lastAccessedTime;
        this.lastKnownActiveTime = lastKnownActiveTime;
        this.nextRetryTime = nextRetryTime;
    }

    /**
     * @return the host
     */
    public HttpHost getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(HttpHost host) {
        this.host = host;
    }

    /**
     * @return the isFailed
     */
    public boolean isFailed() {
        return isFailed;
    }

    /**
     * @param isFailed the isFailed to set
     */
    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }

    /**
     * @return the failedAttempts
     */
    public int getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * @param failedAttempts the failedAttempts to set
     */
    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    /**
     * @return the lastAccessedTime
     */
    public Date getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * @param lastAccessedTime the lastAccessedTime to set
     */
    public void setLastAccessedTime(Date lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    /**
     * @return the lastKnownActiveTime
     */
    public Date getLastKnownActiveTime() {
        return lastKnownActiveTime;
    }

    /**
     * @param lastKnownActiveTime the lastKnownActiveTime to set
     */
    public void setLastKnownActiveTime(Date lastKnownActiveTime) {
        this.lastKnownActiveTime = lastKnownActiveTime;
    }

    /**
     * @return the nextRetryTime
     */
    public Date getNextRetryTime() {
        return nextRetryTime;
    }

    /**
     * @param nextRetryTime the nextRetryTime to set
     */
    public void setNextRetryTime(Date nextRetryTime) {
        this.nextRetryTime = nextRetryTime;
    }

    /**
     * Shows only the host, which keeps trace lines short; getFullDetails adds the health fields.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[host=").append(this.host);
        b.append(']');
        return b.toString();
    }

    /**
     * Joins every field as label->value pairs ended by semicolons; a null date prints as the text
     * null because string concatenation is used.
     */
    public String getFullDetails() {
        IdcStringBuilder buf = new IdcStringBuilder();
        buf.append("Node : Host ->" + this.host + ";");
        buf.append("Is Failed->" + this.isFailed + ";");
        buf.append("Failed Attempts->" + this.failedAttempts + ";");
        buf.append("Last Accessed Time->" + this.lastAccessedTime + ";");
        buf.append("Last Known Active Time->" + this.lastKnownActiveTime + ";");
        buf.append("Next Retry Time->" + this.nextRetryTime + ";");
        return buf.toString();
    }

    /**
     * Returns a fixed release string and ignores its argument.
     */
    public static Object idcVersionInfo(Object info) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }

}
