/*
 * Keeps a shared list of nodes built from a connection string, gives callers an ordered list of
 * nodes to try, and tracks each node's failures with a backoff that decides when it may be
 * retried. registerNodes must run first, since nodesList is null until then and both getNodes and
 * the monitor read it directly. Callers report each outcome through onResponse or onFailure, which
 * move a node between active and failed via clearFailed, markFailed and updateFailed. A single
 * daemon thread, started by startFailedNodesMonitorThread, wakes on an interval and probes failed
 * nodes whose retry time has passed, feeding the results back through the same two methods.
 */
package zendatra.elasticsearch.node;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;

/**
 * Manages the ElasticSearch nodes.
 */
public class ElasticSearchNodeManager {

    /**
     * Lower bound of the retry wait in minutes: it is the fixed wait for the first five failures
     * and the floor for the configured maximum, and the maximum below is the default when
     * ElasticSearchNodeMaxRetryTimeOutMins is unset.
     */
    public static final int minRetryWaitMins = 1;
    public static final int maxRetryWaitMins = 30;

    // Round robin
    private static final AtomicInteger roundRobinStartNodeIndex = new AtomicInteger(0);
    /**
     * Set once the monitor thread has started, so later calls to startFailedNodesMonitorThread do
     * nothing.
     */
    private static volatile boolean nodesMonitoring = false;
    // Registered nodes
    private static volatile List<ElasticSearchNode> nodesList;

    /**
     * Registers the nodes.
     * 
     * @param connStrings comma separated list of the connection string
     * @throws DataException
     */
    public synchronized static void registerNodes(final String connStrings) throws DataException {
        Report.trace("elasticsearch", "Registering Nodes", null);
        // Replaces the whole list instead of adding to it, so a second call drops all earlier
        // nodes and their failure state.
        final List<ElasticSearchNode> newNodesList = new ArrayList<ElasticSearchNode>();
        // Uses https for every host unless ElasticsearchSecured is set false; the setting defaults
        // to true.
        final boolean isSecureElasticsearch = SharedObjects.getEnvValueAsBoolean("ElasticsearchSecured", true);
        final Vector<String> connStringArr = StringUtils.parseArray(connStrings, ',', '^');
        for (int i = 0; i < connStringArr.size(); i++) {
            final String connString = connStringArr.get(i);
            // Blank entries, such as one left by a trailing comma, are skipped rather than
            // rejected.
            if (connString == null || connString.trim().isEmpty()) {
                continue;
            }
            // Each entry must be exactly host:port, so "es1:9200" gives hostname es1 and port
            // 9200, while an entry with no colon or with extra colons fails here with
            // DataException.
            final String[] connDetails = connString.split(":");
            if (connDetails.length != 2) {
                final String msg = LocaleUtils.encodeMessage("csESInvalidHostDetails", null, connDetails);
                Report.error("elasticsearch", msg, null);
                throw new DataException(msg);
            }
            final String hostname = connDetails[0];
            // A non-numeric port throws NumberFormatException from parseInt, not DataException.
            final Integer port = Integer.parseInt(connDetails[1]);
            if (hostname == null || port == null) {
                final String msg =
                        LocaleUtils.encodeMessage("csESInvalidHostDetails", null, hostname + ":" + port);
                Report.error("elasticsearch", msg, null);
                throw new DataException(msg);
            }
            HttpHost host = null;
            if (isSecureElasticsearch) {
                host = new HttpHost(hostname, port, "https");
            } else {
                host = new HttpHost(hostname, port, "http");
            }

            // Every registered node starts active, with no failures and no retry time.
            final ElasticSearchNode node = new ElasticSearchNode(host);
            newNodesList.add(node);
        }
        nodesList = newNodesList;

    }

    /**
     * @return the iterator
     * @throws ServiceException
     */
    public static Iterator<ElasticSearchNode> getNodes() throws ServiceException {

        List<ElasticSearchNode> hosts = null;
        boolean isFailed = false;

        // Sorts the nodes by their current failed flag into two new lists, so the returned
        // iterator does not change when nodes are re-registered later.
        final List<ElasticSearchNode> activeNodes = new ArrayList<ElasticSearchNode>();
        final List<ElasticSearchNode> failedNodes = new ArrayList<ElasticSearchNode>();

        // Categorize the nodes
        for (ElasticSearchNode node : nodesList) {
            isFailed = node.isFailed();
            if (isFailed) {// Failed
                failedNodes.add(node);
            } else { // Active
                activeNodes.add(node);
            }
        }

        // Active nodes always win. Failed nodes are offered only when every node is failed, sorted
        // so the earliest retry time comes first, which lets callers keep trying during a full
        // outage.
        if (!activeNodes.isEmpty()) {
            // The list should be ready to modify
            final List<ElasticSearchNode> selectedActiveNodes = new ArrayList<ElasticSearchNode>(activeNodes);

            // Round robin over the active nodes
            if (!selectedActiveNodes.isEmpty()) {
                // Each call moves the shared counter on, so each call starts at a different node.
                // For example, with active nodes [A, B, C] and counter 1, rotate moves the last
                // node to the front, giving [C, A, B], and counter 2 gives [B, C, A]. rotate takes
                // distances beyond the size, or negative ones after the counter wraps, modulo the
                // size.
                final int clusterNodesPosition = roundRobinStartNodeIndex.getAndIncrement();
                Collections.rotate(selectedActiveNodes, clusterNodesPosition);
                hosts = selectedActiveNodes;
            }
        } else if (!failedNodes.isEmpty()) {
            // If all nodes are dead pick up the node which could be retried
            // first
            failedNodes.sort(Comparator.comparing(ElasticSearchNode::getNextRetryTime));
            hosts = failedNodes;
        } else {
            // Reached only when no nodes are registered, for example from an empty or all-blank
            // connection string.
            throw new ServiceException("No ElasticSearch nodes to work with.");
        }

        return hosts.iterator();
    }

    /**
     * Update the details of Node.
     * 
     * @param node
     */
    public synchronized static void onResponse(final ElasticSearchNode node) {
        // A success on a failed node resets it fully through clearFailed; on an active node it
        // only refreshes the two timestamps.
        if (node.isFailed()) {
            clearFailed(node);
        } else {
            final Date now = new Date();
            node.setLastKnownActiveTime(now);
            node.setLastAccessedTime(now);
            Report.debug("elasticsearch", "Updated active node. " + node.getFullDetails(), null);
        }
    }

    /**
     * Update the details of Node.
     * 
     * @param node
     */
    public static void onFailure(final ElasticSearchNode node) {
        // Every failure goes through updateFailed, which starts the count at 1 for an active node
        // and adds one for a node already failed.
        updateFailed(node);
    }

    /**
     * Marks the Node as failed.
     * 
     * @param node
     */
    public static void markFailed(final ElasticSearchNode node) {
        node.setFailed(true);
        // Setting the count to 1 before the retry time is computed gives the shortest wait, one
        // minute.
        node.setFailedAttempts(1);
        node.setLastAccessedTime(new Date());
        node.setNextRetryTime(calculateNextRetryTime(node));
        Report.debug("elasticsearch", "Marked node as failed. " + node.getFullDetails(), null);
    }

    /**
     * Update the details of previously failed nodes
     * 
     * @param node
     */
    public synchronized static void updateFailed(final ElasticSearchNode node) {
        if (!node.isFailed()) {
            // Try to make it failed first
            markFailed(node);
        } else {
            node.setFailed(true);
            // The count grows with each failure and drives the backoff in calculateNextRetryTime;
            // only clearFailed resets it.
            node.setFailedAttempts(node.getFailedAttempts() + 1);
            node.setLastAccessedTime(new Date());
            node.setNextRetryTime(calculateNextRetryTime(node));
            Report.debug("elasticsearch", "Updated failed node. Failed Attempt -> " + node.getFailedAttempts(), null);
        }
    }

    /**
     * Clears the failed attempts and make the node available.
     * 
     * @param node
     */
    public static void clearFailed(final ElasticSearchNode node) {
        final Date now = new Date();
        node.setFailed(false);
        node.setFailedAttempts(0);
        node.setLastKnownActiveTime(now);
        node.setLastAccessedTime(now);
        // A null retry time means the node is not waiting to be retried.
        node.setNextRetryTime(null);
        Report.debug("elasticsearch", "Cleared failed node", null);
    }

    public static boolean isReadyToRetry(ElasticSearchNode node) {
        boolean retry = false;
        // A node that is not failed is always ready.
        if (!node.isFailed()) {
            retry = true;
            return retry;
        }
        final Calendar cal = Calendar.getInstance();
        final Date nextRetryTime = node.getNextRetryTime();
        // A failed node with no retry time is never ready; otherwise it becomes ready once the
        // current time passes the stored time.
        if (nextRetryTime != null) {
            cal.setTime(nextRetryTime);
            retry = (System.currentTimeMillis() > cal.getTimeInMillis());
        }
        return retry;
    }

    /**
     * Start the failed node monitoring.
     */
    public synchronized static void startFailedNodesMonitorThread() {
        // The flag is checked under the class lock, so concurrent callers start at most one
        // monitor thread.
        if (!nodesMonitoring) { // Started only once
            final Runnable failedNodesMonitor = new Runnable() {

                @Override
                public void run() {
                    Report.trace("elasticsearch", "ElasticSearch FailedNodes Monitor Thread started.", null);
                    monitorForFailedNodes();
                }
            };

            final Thread monitorForFailedNodesWorkThread = new Thread(failedNodesMonitor);
            monitorForFailedNodesWorkThread.setName("ElasticSearchFailedNodesMonitor");
            // As a daemon, the thread does not keep the JVM running on its own.
            monitorForFailedNodesWorkThread.setDaemon(true);
            SystemUtils.registerSynchronizationObjectToNotifyOnStop(failedNodesMonitor);
            if (!nodesMonitoring) {
                monitorForFailedNodesWorkThread.start();
                nodesMonitoring = true;
            }
        }
    }

    public static void monitorForFailedNodes() {
        /* Interval between checks of the failed nodes */
        final int failedNodesMonitorTimeout =
                SharedObjects.getTypedEnvironmentInt(
                        "ElasticSearchFailedNodesMonitorIdleMins", 60000, 18, 18);
        // The stop flag is checked once per pass, before the sleep, so a stop that arrives during
        // the sleep still lets one more pass run.
        while (!SystemUtils.m_isServerStopped) {
            int nodeIndex = 0;
            // Wait before each check, including the first one
            SystemUtils.sleep(failedNodesMonitorTimeout);
            try {
                Report.trace("elasticsearch", "Checking for ElasticSearch FailedNodes.", null);
                // Walks nodesList by index and probes only nodes that are failed and past their
                // retry time; nodes still waiting are left alone until a later pass.
                for (int i = 0; i < nodesList.size(); i++) {
                    nodeIndex = i;
                    final ElasticSearchNode node = nodesList.get(i);
                    if (node.isFailed()) {
                        if (ElasticSearchNodeManager.isReadyToRetry(node)) {
                            Report.trace(
                                    "elasticsearch",
                                    "Trying to check node " + node.toString() + " if it came alive.", null);
                            // Simple check for connectivity
                            if (ElasticSearchConnectionClient.isElasticSearchNodeActive(node)) {
                                ElasticSearchNodeManager.onResponse(node);
                            } else {
                                ElasticSearchNodeManager.onFailure(node);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the current pass but not the loop. It is logged only in
                // verbose mode, naming the node at nodeIndex, and the next pass begins after
                // another sleep.
                if (Report.m_verbose) {
                    Report.error("elasticsearchtask", "Error while checking if the faied node "
                            + nodesList.get(nodeIndex) + " is active.", null);
                }
            }
        }
    }

    /**
     * Returns null when the node has no failures; otherwise it returns the current time plus a
     * wait that grows with the failure count.
     */
    public static Date calculateNextRetryTime(final ElasticSearchNode node) {
        Date retryTime = null;
        final int failedAttempt = node.getFailedAttempts();
        int maxRetryWaitTimeMins = SharedObjects.getEnvironmentInt("ElasticSearchNodeMaxRetryTimeOutMins", maxRetryWaitMins);
        // A configured maximum below one minute is raised to one, so the wait is never shorter
        // than the minimum.
        if (maxRetryWaitTimeMins < minRetryWaitMins) {
            maxRetryWaitTimeMins = minRetryWaitMins;
        }

        final long minRetryWaitTimeMillis = TimeUnit.MINUTES.toMillis(minRetryWaitMins);
        final long maxRetryWaitTimeMillis = TimeUnit.MINUTES.toMillis(maxRetryWaitTimeMins);
        if (failedAttempt > 0) {
            long nextRetryTimeMillis = System.currentTimeMillis() + minRetryWaitTimeMillis;
            // When the maximum is also one minute, and for the first five failures in every case,
            // the wait is the one-minute minimum.
            if (maxRetryWaitTimeMins == minRetryWaitMins) {
                // retry always in fixed min time frame
                nextRetryTimeMillis = System.currentTimeMillis() + minRetryWaitTimeMillis;
            } else if (failedAttempt <= 5) {
                // retry in min time frame for the first 5 times
                nextRetryTimeMillis = System.currentTimeMillis() + minRetryWaitTimeMillis;
            } else {
                // slowly progress
                // add 0.2 minutes for every attempt after the 5th attempt
                if (maxRetryWaitTimeMins <= 5) {
                    // For example, with a 3-minute maximum the 6th failure waits 2 + 0.2 = 2.2
                    // minutes, the 10th reaches 3 minutes, and the cap keeps it there.
                    nextRetryTimeMillis =
                            System.currentTimeMillis()
                                    + Math.min(
                                            Math.round((maxRetryWaitTimeMins - minRetryWaitMins + 0.2
                                                    * (failedAttempt - 5)) * 60 * 1000d), maxRetryWaitTimeMillis);
                } else {
                    // Starting at 5 minutes, each attempt adds a fifth of the
                    // time above 5 minutes, so the max is reached after 5
                    // more attempts
                    nextRetryTimeMillis =
                            System.currentTimeMillis()
                                    + Math.min(
                                            Math.round((5 + (maxRetryWaitTimeMins - 5) / 5.0 * (failedAttempt - 5))
                                                    * 60 * 1000d), maxRetryWaitTimeMillis);
                }
            }
            // In the larger-maximum branch, the default 30-minute maximum makes the 6th failure
            // wait 5 + 25/5 × 1 = 10 minutes and the 7th 15 minutes, and from the 10th on the cap
            // holds it at 30.
            retryTime = new Date(nextRetryTimeMillis);
        }
        return retryTime;
    }

    /**
     * @return releaseVersionId
     */
    public static Object idcVersionInfo(Object info) {
        // Returns a fixed release string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }

}
