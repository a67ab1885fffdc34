/*
 * Captures a document's workflow state for JSON output: document ID and name, workflow ID, user
 * name and entry timestamp. Every field carries NON_EMPTY inclusion. Jackson therefore writes only
 * properties that hold a value, and for strings only non-empty ones, so an untouched bean
 * serializes as an empty object. IDs are parsed from strings, names can pass through empty-to-null
 * normalization, and the timestamp is always reformatted.
 */
package zendatra.rest.beans.workflows;

import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.rest.RestImplementationUtils;

import java.math.BigInteger;

public class WorkflowStateBean {
    
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private BigInteger dID;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dDocName;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private BigInteger dWfID;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dUserName;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dWfEntryTs;
    
    
    public WorkflowStateBean() {
    }
    
    public BigInteger getdID() {
        return dID;
    }
    
    public String getdDocName() {
        return dDocName;
    }
    
    public BigInteger getdWfID() {
        return dWfID;
    }
    
    public String getdUserName() {
        return dUserName;
    }
    
    public String getdWfEntryTs() {
        return dWfEntryTs;
    }
    
    public void setdID(BigInteger dID) {
        this.dID = dID;
    }
    
    /**
     * Stores the formatToBigInteger result directly. A null result clears the ID, and Jackson then
     * drops it from the output.
     */
    public void setdID(String dID) {
        setdID(RestImplementationUtils.formatToBigInteger(dID));
    }
    
    public void setdDocName(String dDocName) {
        this.dDocName = dDocName;
    }
    
    public void setdDocNameNullIfEmpty(String dDocName) {
        setdDocName(RestImplementationUtils.formatEmptyStringToNull(dDocName));
    }
    
    public void setdWfID(BigInteger dWfID) {
        this.dWfID = dWfID;
    }
    
    public void setdWfID(String dWfID) {
        setdWfID(RestImplementationUtils.formatToBigInteger(dWfID));
    }
    
    public void setdUserName(String dUserName) {
        this.dUserName = dUserName;
    }
    
    public void setdUserNameNullIfEmpty(String dUserName) {
        setdUserName(RestImplementationUtils.formatEmptyStringToNull(dUserName));
    }
    
    /**
     * Applies formatISO8601DateIgnoreError first and formatEmptyStringToNull to its output.
     */
    public void setdWfEntryTs(String dWfEntryTs) {
        this.dWfEntryTs = RestImplementationUtils.formatEmptyStringToNull(
                RestImplementationUtils.formatISO8601DateIgnoreError(dWfEntryTs));
    }
    
    /**
     * Constant release descriptor; the argument is unused.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 173220 $";
    }
    
}
