/*
 * Defines the two cluster health alerts the monitor can raise. Each has an id that is the key on
 * the alert server, a severity and a message in idoc markup that is resolved when shown. The
 * monitor deletes every value here before adding one, so at most one of them is present at a time.
 */
package zendatra.elasticsearch.health;

public enum ElasticSearchHealthAlert {
    
    /**
     * The thread raises CONNECTION_DOWN when server stats cannot be read, and HEALTH_RED after two
     * consecutive red readings.
     */
    CONNECTION_DOWN("ElasticSearchHealthConnectionDown", 1, "<$lcMessage('!csElasticSearchHealthConnectionDown')$>"),
    HEALTH_RED("ElasticSearchHealthRed", 2, "<$lcMessage('!csElasticSearchHealthRed')$>");
    
    /** Alert unique id. */
    private final String alertID;
    
    /** Alert severity level. */
    private final int alertSeverity;
    
    /**
     * Alert message to be displayed to user.
     */
    private final String alertMessage;
    
    /**
     * Constructor.
     */
    private ElasticSearchHealthAlert(final String alertID, 
                                     final int alertSeverity, 
                                     final String alertMessage){
        // All three fields are final, so each constant's id, severity and message stay fixed.
        this.alertID = alertID;
        this.alertSeverity = alertSeverity;
        this.alertMessage = alertMessage;
    }
    
    public String getESHealthAlertID(){
        return this.alertID;
    }
    
    public int getESHealthAlertSeverity() {
        return this.alertSeverity;
    }
    
    public String getESHealthAlertMessage(){
        return this.alertMessage;
    }
    
    /** 
     * Setup release strings.
     */
    public static Object idcVersionInfo(Object environment) { 
        return "releaseInfo=dev,releaseRevision=$Rev: 170207 $"; 
    }

}
