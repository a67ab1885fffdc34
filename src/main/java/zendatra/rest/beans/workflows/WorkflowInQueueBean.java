/*
 * Describes one entry in a user's workflow queue: user, document name and IDs, workflow and step
 * names, queue action state, entry and last-action timestamps, a message and an optional favorite
 * flag. Fixed fields are set through plain, NullIfEmpty, parsing or timestamp-formatting setters.
 * Any other field lands in a HashMap. On output Jackson flattens that map into the same JSON
 * object, and on input Jackson fills it from unknown properties. Both set overloads write to that
 * map, so a later write to a key replaces an earlier one.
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

public class WorkflowInQueueBean {
    
    private String dUser;
    private String dDocName;
    private BigInteger dID;
    private BigInteger dWfID;
    private String dWfName;
    private String dWfStepName;
    private String dwfQueueActionState;
    private String dwfQueueEnterTs;
    private String dwfQueueLastActionTs;
    private String wfMessage;
    /**
     * Jackson skips this flag in output while it is null. It stays null when the guarded String
     * setter never receives a parsable value.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Integer fIsFavorite;
    
    private Map<String, Object> values = new HashMap<>();
    
    
    public WorkflowInQueueBean() {
    }
    
    public String getdUser() {
        return dUser;
    }
    
    public String getdDocName() {
        return dDocName;
    }
    
    public BigInteger getdID() {
        return dID;
    }
    
    public BigInteger getdWfID() {
        return dWfID;
    }
    
    public String getdWfName() {
        return dWfName;
    }
    
    public String getdWfStepName() {
        return dWfStepName;
    }
    
    /**
     * The getter spells Dwf with a capital D while the setter uses dwf. Jackson's default naming
     * lowercases the leading capital, so both resolve to the property dwfQueueActionState.
     */
    public String getDwfQueueActionState() {
        return dwfQueueActionState;
    }
    
    public String getDwfQueueEnterTs() {
        return dwfQueueEnterTs;
    }
    
    public String getDwfQueueLastActionTs() {
        return dwfQueueLastActionTs;
    }
    
    public String getWfMessage() {
        return wfMessage;
    }
    
    public Integer getfIsFavorite() {
        return fIsFavorite;
    }
    
    /**
     * Exposes the backing map itself, so entries added or removed through it change what the bean
     * serializes.
     */
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }
    
    public void setdUser(String dUser) {
        this.dUser = dUser;
    }
    
    public void setdUserNullIfEmpty(String dUser) {
        setdUser(RestImplementationUtils.formatEmptyStringToNull(dUser));
    }
    
    public void setdDocName(String dDocName) {
        this.dDocName = dDocName;
    }
    
    public void setdDocNameNullIfEmpty(String dDocName) {
        setdDocName(RestImplementationUtils.formatEmptyStringToNull(dDocName));
    }
    
    public void setdID(BigInteger dID) {
        this.dID = dID;
    }
    
    /**
     * Assigns the formatToBigInteger result without a null check, so input that the parser maps to
     * null clears a previously set dID.
     */
    public void setdID(String dID) {
        setdID(RestImplementationUtils.formatToBigInteger(dID));
    }
    
    public void setdWfID(BigInteger dWfID) {
        this.dWfID = dWfID;
    }
    
    public void setdWfID(String dWfID) {
        setdWfID(RestImplementationUtils.formatToBigInteger(dWfID));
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
    
    public void setdwfQueueActionState(String dwfQueueActionState) {
        this.dwfQueueActionState = dwfQueueActionState;
    }
    
    public void setdwfQueueActionStateNullIfEmpty(String dwfQueueActionState) {
        setdwfQueueActionState(RestImplementationUtils.formatEmptyStringToNull(dwfQueueActionState));
    }
    
    /**
     * There is no NullIfEmpty variant for the two queue timestamps. This setter and the one below
     * already apply formatISO8601DateIgnoreError followed by formatEmptyStringToNull.
     */
    public void setdwfQueueEnterTs(String dwfQueueEnterTs) {
        this.dwfQueueEnterTs = RestImplementationUtils.formatEmptyStringToNull(
                RestImplementationUtils.formatISO8601DateIgnoreError(dwfQueueEnterTs));
    }
    
    public void setdwfQueueLastActionTs(String dwfQueueLastActionTs) {
        this.dwfQueueLastActionTs = RestImplementationUtils.formatEmptyStringToNull(
                RestImplementationUtils.formatISO8601DateIgnoreError(dwfQueueLastActionTs));
    }
    
    public void setWfMessage(String wfMessage) {
        this.wfMessage = wfMessage;
    }
    
    public void setWfMessageNullIfEmpty(String wfMessage) {
        setWfMessage(RestImplementationUtils.formatEmptyStringToNull(wfMessage));
    }
    
    @JsonAnySetter
    public void set(String key, Object value) {
        values.put(key, value);
    }
    
    /**
     * Formats origVal according to fi through formatValue, then stores the result through the
     * any-setter.
     */
    public void set(String key, String origVal, FieldInfo fi) {
        set(key, RestImplementationUtils.formatValue(fi, origVal));
    }
    
    public void setfIsFavorite(Integer fIsFavorite) {
        this.fIsFavorite = fIsFavorite;
    }
        
    /**
     * Keeps the earlier value when formatToInt yields null. For example, after setfIsFavorite(1),
     * a call whose parse gives null still leaves 1.
     */
    public void setfIsFavorite(String fIsFavorite) {
        Integer fIsFavoriteVal = RestImplementationUtils.formatToInt(fIsFavorite);
        
        if (fIsFavoriteVal != null) {
            setfIsFavorite(fIsFavoriteVal);
        }
    }
    
    /**
     * Returns a fixed release descriptor; the argument is ignored.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 173220 $";
    }
    
}
