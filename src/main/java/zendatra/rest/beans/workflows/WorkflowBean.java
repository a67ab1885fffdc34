/*
 * Carries one workflow definition row for Jackson serialization: ID, name, description, completion
 * date, security group, status and type, plus an optional project and collaboration flag. Setters
 * that take raw strings normalize before they store. The NullIfEmpty variants apply
 * formatEmptyStringToNull and then delegate to the plain setter. The String overloads for the ID
 * and the collaboration flag parse and then delegate to the typed setter. The completion date is
 * always reformatted. Each setter overwrites only its own field, so no call order is required.
 */
package zendatra.rest.beans.workflows;

import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.rest.RestImplementationUtils;

import java.math.BigInteger;

public class WorkflowBean {
    
    private BigInteger dWfID;
    private String dWfName;
    private String dWfDescription;
    private String dCompletionDate;
    private String dSecurityGroup;
    private String dWfStatus;
    private String dWfType;
    /**
     * Jackson omits this property from output when it is null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dProjectID;
    /**
     * Also omitted by Jackson while null, so a collaboration flag that was never set does not
     * appear in the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Integer dIsCollaboration;
    
    
    public WorkflowBean() {
    }
    
    public BigInteger getdWfID() {
        return dWfID;
    }
    
    public String getdWfName() {
        return dWfName;
    }
    
    public String getdWfDescription() {
        return dWfDescription;
    }
    
    public String getdCompletionDate() {
        return dCompletionDate;
    }
    
    public String getdSecurityGroup() {
        return dSecurityGroup;
    }
    
    public String getdWfStatus() {
        return dWfStatus;
    }
    
    public String getdWfType() {
        return dWfType;
    }
    
    public String getdProjectID() {
        return dProjectID;
    }
    
    public Integer getdIsCollaboration() {
        return dIsCollaboration;
    }
    
    public void setdWfID(BigInteger dWfID) {
        this.dWfID = dWfID;
    }
    
    /**
     * Parses through formatToBigInteger and stores the result unconditionally. Whatever the parser
     * returns, null included, replaces any ID set earlier.
     */
    public void setdWfID(String dWfID) {
        setdWfID(RestImplementationUtils.formatToBigInteger(dWfID));
    }
    
    public void setdWfName(String dWfName) {
        this.dWfName = dWfName;
    }
    
    public void setdWfNameNullIfEmpty(String dWfName) {
        setdWfName(RestImplementationUtils.formatEmptyStringToNull(dWfName));
    }
    
    public void setdWfDescription(String dWfDescription) {
        this.dWfDescription = dWfDescription;
    }
    
    public void setdWfDescriptionNullIfEmpty(String dWfDescription) {
        setdWfDescription(RestImplementationUtils.formatEmptyStringToNull(dWfDescription));
    }
    
    /**
     * Formats the input with formatISO8601DateIgnoreError, then applies formatEmptyStringToNull to
     * that formatted value before assigning it.
     */
    public void setdCompletionDate(String dCompletionDate) {
        this.dCompletionDate = RestImplementationUtils.formatEmptyStringToNull(
                RestImplementationUtils.formatISO8601DateIgnoreError(dCompletionDate));
    }
    
    public void setdSecurityGroup(String dSecurityGroup) {
        this.dSecurityGroup = dSecurityGroup;
    }
    
    public void setdSecurityGroupNullIfEmpty(String dSecurityGroup) {
        setdSecurityGroup(RestImplementationUtils.formatEmptyStringToNull(dSecurityGroup));
    }
    
    public void setdWfStatus(String dWfStatus) {
        this.dWfStatus = dWfStatus;
    }
    
    public void setdWfStatusNullIfEmpty(String dWfStatus) {
        setdWfStatus(RestImplementationUtils.formatEmptyStringToNull(dWfStatus));
    }
    
    public void setdWfType(String dWfType) {
        this.dWfType = dWfType;
    }
    
    public void setdWfTypeNullIfEmpty(String dWfType) {
        setdWfType(RestImplementationUtils.formatEmptyStringToNull(dWfType));
    }
    
    public void setdProjectID(String dProjectID) {
        this.dProjectID = dProjectID;
    }
    
    public void setdProjectIDNullIfEmpty(String dProjectID) {
        setdProjectID(RestImplementationUtils.formatEmptyStringToNull(dProjectID));
    }
    
    public void setdIsCollaboration(Integer dIsCollaboration) {
        this.dIsCollaboration = dIsCollaboration;
    }
    
    /**
     * Unlike setdWfID(String), a null parse result is skipped rather than stored, so the previous
     * value survives. For example, after setdIsCollaboration(1), a later call whose formatToInt
     * result is null leaves 1 in place.
     */
    public void setdIsCollaboration(String dIsCollaboration) {
        Integer isCollaborationVal = RestImplementationUtils.formatToInt(dIsCollaboration);
        
        if (isCollaborationVal != null) {
            setdIsCollaboration(isCollaborationVal);
        }
    }
    
    /**
     * Constant release descriptor; the parameter is unused.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 173220 $";
    }
    
}
