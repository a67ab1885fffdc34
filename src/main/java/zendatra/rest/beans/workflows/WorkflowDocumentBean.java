/*
 * Represents a document's place in a workflow: workflow and current step IDs, document name,
 * state, computed value, directory and an optional collaboration name. It also keeps an open map
 * of extra fields. Jackson writes each map entry as a top-level property beside the fixed ones,
 * and it routes any unrecognized incoming property into the same map. Fixed fields are filled
 * through plain, NullIfEmpty or parsing setters. Extra fields go through set, which either stores
 * a value directly or first formats a raw string according to a FieldInfo.
 */
package zendatra.rest.beans.workflows;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.data.FieldInfo;
import zendatra.rest.RestImplementationUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class WorkflowDocumentBean {
    
    private BigInteger dWfID;
    private String dDocName;
    private String dWfDocState;
    private String dWfComputed;
    private BigInteger dWfCurrentStepID;
    private String dWfDirectory;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dClbraName;
    
    /**
     * Store for the extra properties. Because it is a HashMap, the order of these entries in
     * output is not fixed, and a repeated key replaces the earlier value.
     */
    private Map<String, Object> values = new HashMap<>();
    
    
    public WorkflowDocumentBean() {
    }
    
    public BigInteger getdWfID() {
        return dWfID;
    }
    
    public String getdDocName() {
        return dDocName;
    }
    
    public String getdWfDocState() {
        return dWfDocState;
    }
    
    public String getdWfComputed() {
        return dWfComputed;
    }
    
    public BigInteger getdWfCurrentStepID() {
        return dWfCurrentStepID;
    }
    
    public String getdWfDirectory() {
        return dWfDirectory;
    }
    
    public String getdClbraName() {
        return dClbraName;
    }
    
    /**
     * Returns the live map, not a copy, so changes a caller makes to it show up in the serialized
     * output.
     */
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }
    
    public void setdWfID(BigInteger dWfID) {
        this.dWfID = dWfID;
    }
    
    /**
     * Stores whatever formatToBigInteger yields, even null. By contrast,
     * setdWfCurrentStepID(String) below keeps the old value when parsing yields null.
     */
    public void setdWfID(String dWfID) {
        setdWfID(RestImplementationUtils.formatToBigInteger(dWfID));
    }
    
    public void setdDocName(String dDocName) {
        this.dDocName = dDocName;
    }
    
    public void setdDocNameNullIfEmpty(String dDocName) {
        setdDocName(RestImplementationUtils.formatEmptyStringToNull(dDocName));
    }
    
    public void setdWfDocState(String dWfDocState) {
        this.dWfDocState = dWfDocState;
    }
    
    public void setdWfDocStateNullIfEmpty(String dWfDocState) {
        setdWfDocState(RestImplementationUtils.formatEmptyStringToNull(dWfDocState));
    }
    
    public void setdWfComputed(String dWfComputed) {
        this.dWfComputed = dWfComputed;
    }
    
    public void setdWfComputedNullIfEmpty(String dWfComputed) {
        setdWfComputed(RestImplementationUtils.formatEmptyStringToNull(dWfComputed));
    }
    
    public void setdWfCurrentStepID(BigInteger dWfCurrentStepID) {
        this.dWfCurrentStepID = dWfCurrentStepID;
    }
    
    public void setdWfCurrentStepID(String dWfCurrentStepID) {
        BigInteger dWfCurrentStepIDVal = RestImplementationUtils.formatToBigInteger(dWfCurrentStepID);
        
        if (dWfCurrentStepIDVal != null) {
            setdWfCurrentStepID(dWfCurrentStepIDVal);
        }
    }
    
    public void setdWfDirectory(String dWfDirectory) {
        this.dWfDirectory = dWfDirectory;
    }
    
    public void setdWfDirectoryNullIfEmpty(String dWfDirectory) {
        setdWfDirectory(RestImplementationUtils.formatEmptyStringToNull(dWfDirectory));
    }
    
    public void setdClbraName(String dClbraName) {
        this.dClbraName = dClbraName;
    }
    
    public void setdClbraNameNullIfEmpty(String dClbraName) {
        setdClbraName(RestImplementationUtils.formatEmptyStringToNull(dClbraName));
    }
    
    /**
     * Puts the pair into values and replaces any previous value under the same key. A HashMap
     * accepts null values, so a null is stored rather than rejected.
     */
    @JsonAnySetter
    public void set(String key, Object value) {
        values.put(key, value);
    }
    
    /**
     * Converts origVal with formatValue using the field description fi, then goes through
     * set(String, Object), so formatted and raw extras end in the same map.
     */
    public void set(String key, String origVal, FieldInfo fi) {
        set(key, RestImplementationUtils.formatValue(fi, origVal));
    }
    
    /**
     * Fixed release descriptor; ignores its argument.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 174224 $";
    }
    
}
