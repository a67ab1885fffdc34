/*
 * Polls the cluster in an endless loop and drives the monitor's alerts from what it finds. Each
 * pass reads the "ES server status" row from the server properties, then sleeps an hour after a
 * good or unrecognized reading and a minute after a red reading or unreadable stats. A counter
 * tracks consecutive red readings, and green or yellow resets it.
 */
package zendatra.elasticsearch.health;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.elasticsearch.ElasticSearchUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ElasticSearchHealthThread extends Thread {
    
    /** Reference to elasticsearch health monitor instance. */
    private ElasticSearchHealthMonitor monitor;
    
    /**
     * Counter to track number of consecutive checks in which the
     * elasticsearch cluster was in a bad state after last good state.
     */
    private AtomicInteger healthStatusbadCounter = new AtomicInteger();
    
    public ElasticSearchHealthThread(ElasticSearchHealthMonitor monitor) {
        super("ElasticSearchHealthThread");
        this.monitor = monitor;
    }

    @Override
    public void run() {
        try {
            Report.trace("elasticsearch", 
                "Elasticsearch cluster health monitor thread started.", null);
            while (true) {
                // Reset every pass. It stays at one hour when the row or status is missing, the
                // status is unrecognized, or an exception is thrown before it is changed. It stays
                // at one minute when an exception comes after it was lowered, for example from
                // addClusterHealthAlert.
                int sleepTimeout = ElasticSearchHealthMonitor.HEALTH_GOOD_SLEEP_MS;
                try {
                    DataBinder binder = new DataBinder();
                    
                    // A null result set below means the stats could not be retrieved.
                    ElasticSearchUtils.getElasticServerProperties(binder);
                    
                    DataResultSet esServerStats = 
                        (DataResultSet) binder.getResultSet("ElasticServerPropertiesMeta");
                    
                    if(null == esServerStats){
                        /*
                         * If we are unable to retrieve stats from
                         * the cluster then something is wrong with the 
                         * cluster connection.
                         */
                        sleepTimeout = ElasticSearchHealthMonitor.HEALTH_BAD_SLEEP_MS;
                        // Unlike RED, this alert is raised on the first failed read. The red
                        // counter is not reset, so a red reading after a connection failure still
                        // counts earlier red readings.
                        monitor.addClusterHealthAlert(ElasticSearchHealthAlert.CONNECTION_DOWN);
                        
                    } else {
                        
                        int fieldNameIndex = esServerStats.getFieldInfoIndex("dPropertyName");
                        int fieldValueIndex = esServerStats.getFieldInfoIndex("dPropertyValue");
                        // If no row has this name, the pass changes no alert and sleeps one hour.
                        List row = esServerStats.findRow(fieldNameIndex, "ES server status", 0, 0);
                        
                        if(null != row){
                            String status = (String)row.get(fieldValueIndex);
                            if (null != status) {
                                
                                // Trimming and upper-casing let values such as " green" match;
                                // values matching no case change nothing.
                                switch (status.trim().toUpperCase()) {
                                    
                                    case "GREEN":
                                    case "YELLOW":
                                        this.healthStatusbadCounter.set(0);
                                        // Clears any health alert, including CONNECTION_DOWN left
                                        // from an earlier failed read.
                                        this.monitor.clearClusterHealthAlerts();
                                        break;
                                        
                                    case "RED":
                                        sleepTimeout = ElasticSearchHealthMonitor.HEALTH_BAD_SLEEP_MS;
                                        int count = this.healthStatusbadCounter.incrementAndGet();
                                        // First red gives count 1, no alert and a recheck in one
                                        // minute. A second consecutive red gives 2 and raises the
                                        // alert. Counts 3, 4 and so on call add again, which does
                                        // nothing because the alert exists. Green or yellow resets
                                        // the count to 0.
                                        if (count >= 2) {
                                            // If the health status is 'red'
                                            // and has remained bad for 2 consecutive times
                                            // then send an alert.
                                            monitor.addClusterHealthAlert(ElasticSearchHealthAlert.HEALTH_RED);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    // Per-pass errors are logged and the loop continues.
                    Report.error("elasticsearch",
                        "Error in Elasticsearch cluster health monitor.", e);
                } finally {
                    try {
                        // Sleeping in finally means every pass waits, even after an exception, so
                        // the loop never spins without pause.
                        Thread.sleep(sleepTimeout);
                    } catch (InterruptedException e) {
                        // Move to next iteration: may interrupt because
                        // need to check cluster now.
                    }
                }
            } // while end
        } catch (Exception e) {
            // Reached only if something escapes the per-pass handling. The thread then ends, and
            // the monitor's monitoring flag stays true, so startMonitoring will not start it
            // again.
            Report.error("elasticsearch", 
                "Elasticsearch cluster health monitor thread stopped.", e);
        }
    }
    
    /** 
     * Setup release strings.
     */
    public static Object idcVersionInfo(Object environment) { 
        // Returns a fixed release descriptor; the environment argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $"; 
    }
}
