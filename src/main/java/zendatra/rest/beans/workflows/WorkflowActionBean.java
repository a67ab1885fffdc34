/*
 * Holds one workflow action record as plain strings for JSON output: workflow and step names, the
 * action, its timestamp, the users and a message. Each string field has two setters. The direct
 * setter stores the argument as given. The NullIfEmpty variant first passes the argument through
 * formatEmptyStringToNull and then calls the direct setter, so both routes end in the same
 * assignment. The timestamp is the exception: its only setter always normalizes, and it has no raw
 * variant.
 */
package zendatra.rest.beans.workflows;

import zendatra.rest.RestImplementationUtils;

public class WorkflowActionBean {
    
    private String dWfName;
    private String dWfStepName;
    private String wfAction;
    private String wfActionTs;
    private String wfUsers;
    private String wfMessage;
    
    
    public WorkflowActionBean() {
    }
    
    public String getdWfName() {
        return dWfName;
    }
    
    public String getdWfStepName() {
        return dWfStepName;
    }
    
    public String getWfAction() {
        return wfAction;
    }
    
    public String getWfActionTs() {
        return wfActionTs;
    }
    
    public String getWfUsers() {
        return wfUsers;
    }
    
    public String getWfMessage() {
        return wfMessage;
    }
    
    public void setdWfName(String dWfName) {
        this.dWfName = dWfName;
    }
    
    public void setdWfNameNullIfEmpty(String dWfName) {
        setdWfName(RestImplementationUtils.formatEmptyStringToNull(dWfName));
    }
    
    public void setdWfStepName(String dWfStepName) {
        this.dWfStepName = dWfStepName;
    }
    
    public void setdWfStepNameNullIfEmpty(String dWfStepName) {
        setdWfStepName(RestImplementationUtils.formatEmptyStringToNull(dWfStepName));
    }
    
    public void setWfAction(String wfAction) {
        this.wfAction = wfAction;
    }
    
    public void setWfActionNullIfEmpty(String wfAction) {
        setWfAction(RestImplementationUtils.formatEmptyStringToNull(wfAction));
    }
    
    /**
     * Runs the raw value through formatISO8601DateIgnoreError and then runs that output through
     * formatEmptyStringToNull. The order matters because the empty check sees the formatted
     * result, not the caller's input.
     */
    public void setWfActionTs(String wfActionTs) {
        this.wfActionTs = RestImplementationUtils.formatEmptyStringToNull(
                RestImplementationUtils.formatISO8601DateIgnoreError(wfActionTs));
    }
    
    public void setWfUsers(String wfUsers) {
        this.wfUsers = wfUsers;
    }
    
    public void setWfUsersNullIfEmpty(String wfUsers) {
        setWfUsers(RestImplementationUtils.formatEmptyStringToNull(wfUsers));
    }
    
    public void setWfMessage(String wfMessage) {
        this.wfMessage = wfMessage;
    }
    
    public void setWfMessageNullIfEmpty(String wfMessage) {
        setWfMessage(RestImplementationUtils.formatEmptyStringToNull(wfMessage));
    }
    
    /**
     * Returns a constant release descriptor string; the argument is never read.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 172937 $";
    }
    
}
