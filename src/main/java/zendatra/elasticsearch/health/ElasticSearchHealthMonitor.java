/*
 * Coordinates one background thread that polls cluster health, and the alert server entries that
 * report problems. getInstance creates the monitor and its thread together under s_lock.
 * startMonitoring checks the disable flag and the configuration, then starts that thread once. The
 * thread then calls addClusterHealthAlert and clearClusterHealthAlerts, which take the same lock,
 * so another clear cannot run between an add's clear and its set. checkClusterHealthNow wakes the
 * thread early.
 */
package zendatra.elasticsearch.health;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.SharedObjects;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ElasticSearchHealthMonitor {
    
    /** Singleton instance. */
    private static ElasticSearchHealthMonitor s_healthMonitor = null;
    
    /** Health monitor thread. */
    private static ElasticSearchHealthThread s_healthThread = null;
    
    /** Lock guarding instance creation, monitor start and alert updates. */
    private static Lock s_lock = new ReentrantLock();
    
    /**
     * Flag indicating if the cluster health is being monitored
     * by this instance.
     */
    private boolean monitoring = false;
    
    /** 
     * Sleep timeout in milliseconds to check again if
     * cluster health is good (GREEN or YELLOW).
     */
    public static final int HEALTH_GOOD_SLEEP_MS = 3600000; // 1 hour
    
    /** 
     * Sleep timeout in milliseconds to check again if
     * cluster health is bad (RED).
     */
    public static final int HEALTH_BAD_SLEEP_MS = 60000; // 1 minute
    
    /**
     * Returns singleton instance for this class.
     */
    public static ElasticSearchHealthMonitor getInstance() {
        // The outer test skips the lock once the instance exists; the inner test under the lock
        // stops two first callers from both creating one.
        if (null == s_healthMonitor) {
            try {
                s_lock.lock();
                if (null == s_healthMonitor) {
                    s_healthMonitor = new ElasticSearchHealthMonitor();
                    // The thread is created here but not started; startMonitoring starts it.
                    s_healthThread = new ElasticSearchHealthThread(s_healthMonitor);
                }
            } finally {
                s_lock.unlock();
            }
        }
        return s_healthMonitor;
    }
    
    /**
     * Starts monitoring elasticsearch cluster health. 
     * 
     * @param errorIfAlreadyStarted - Value 'true' indicates
     * an error condition if user tries to start monitoring
     * already started by the monitor. 
     * @throws ServiceException 
     * @throws DataException 
     */
    public void startMonitoring(final boolean errorIfAlreadyStarted) 
                                throws ServiceException, DataException {
        // Check if health monitoring is disabled
        // through env variable.
        if (isMonitoringDisabled()) {
            // When disabled, this returns before the configuration check, so an incomplete
            // configuration raises no error and the thread never starts.
            return ;
        }
        
        // Configuration completeness is read through the "system" workspace.
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        // Needed to start health monitoring.
        if (!ElasticSearchUtils.isConfigurationComplete(ws)) {
            throw new ServiceException(
                "ElasticSearch configuration is not complete!");
        }
        
        try {
            s_lock.lock();
            // A Thread can be started only once, and a second start throws
            // IllegalThreadStateException; this flag, set under the lock, ensures start is called
            // a single time.
            if (!monitoring) {
                // Start only if not
                // already started by this instance.
                s_healthThread.start();
                monitoring = true;
            } else if (errorIfAlreadyStarted) {
                // When errorIfAlreadyStarted is false, repeated calls return quietly.
                throw new ServiceException(
                    "Elasticsearch cluster health monitor already started!");
            }
        } finally {
            s_lock.unlock();
        }
    }
    
    /**
     * Checks if elasticsearch cluster health monitoring is disabled.
     * 
     * @return  true, if health monitoring is disabled. 
     */
    public boolean isMonitoringDisabled() {
        return SharedObjects.getEnvValueAsBoolean(
            "ElasticSearchDisableHealthMonitoring", false);
    }
    
    /**
     * Interrupts sleep of health monitor thread to check cluster
     * health immediately.
     */
    public void checkClusterHealthNow() {
        // Interrupting a sleeping thread ends its sleep, so it checks again at once. If it is busy
        // checking, the interrupt is not lost as long as the flag is still set when it next
        // sleeps, because that sleep then ends at once.
        if (monitoring && s_healthThread.isAlive()) {
            s_healthThread.interrupt();
        }
    }
    
    /**
     * Adds the input alert to alert server if not already added.
     * It removes all previous elasticsearch cluster health alerts
     * first and then adds the input alert.
     *  
     * @throws DataException 
     * @throws ServiceException 
     */
    public void addClusterHealthAlert(final ElasticSearchHealthAlert alertToSend) 
                                      throws ServiceException, DataException {
        try {
            // clearClusterHealthAlerts takes s_lock again while this thread already holds it;
            // ReentrantLock allows that, whereas a non-reentrant lock would deadlock here.
            s_lock.lock();
            // If this alert already exists nothing changes, so red readings every minute do not
            // re-create it.
            if (!AlertUtils.existsAlert(alertToSend.getESHealthAlertID(), 
                                        1)) {
                // Remove old alerts first.
                this.clearClusterHealthAlerts();
                
                // The alert is set only after every health alert has been cleared, so
                // CONNECTION_DOWN and HEALTH_RED never exist together.
                AlertUtils.setAlertSimple(alertToSend.getESHealthAlertID(),
                                          alertToSend.getESHealthAlertMessage(),
                                          null,
                                          1);
                Report.trace("elasticsearch", 
                    "Added an alert - " + alertToSend.getESHealthAlertID(), null);
            }
        } finally {
            s_lock.unlock();
        }
    }
    
    /**
     * Removes all the elasticsearch cluster health alerts.
     */
    public void clearClusterHealthAlerts() {
        ElasticSearchHealthAlert alert = null;
        try {
            s_lock.lock();
            // Deletes the id of every enum value, whichever one is currently set.
            for (int index = 0; index < ElasticSearchHealthAlert.values().length; index ++) {
                alert = ElasticSearchHealthAlert.values()[index];
                AlertUtils.deleteAlertSimple(alert.getESHealthAlertID());
            }
        } catch (ServiceException | DataException e) {
            // The first failure stops the loop, so later alerts are not deleted; the message names
            // the failing id. Nothing is rethrown, so the calling thread carries on.
            Report.error("elasticsearch", 
                "Error while deleting alert - " + 
                    (null != alert ? alert.getESHealthAlertID() : ""), e);
        } finally {
            s_lock.unlock();
        }
        
    }
    
    /** 
     * Setup release strings.
     */
    public static Object idcVersionInfo(Object environment) { 
        // Returns a fixed release descriptor; the environment argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 170207 $"; 
    }

}
