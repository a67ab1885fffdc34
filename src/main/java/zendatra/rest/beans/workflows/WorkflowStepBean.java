/*
 * Models one workflow step: its ID, name and owning workflow ID, description and type, the all,
 * weight and signature settings, and optional user, token and alias strings. Numeric properties
 * each have a typed setter and a String overload that parses the input. String properties have a
 * plain setter and a NullIfEmpty variant that normalizes before delegating. The parsing overloads
 * differ: the ID setters store every parse result, null included, while the integer and long
 * settings store only non-null results, so a failed parse keeps whatever was set before. No call
 * order is required between setters.
 */
package zendatra.rest.beans.workflows;

import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.rest.RestImplementationUtils;

import java.math.BigInteger;

public class WorkflowStepBean {
    
    private BigInteger dWfStepID;
    private String dWfStepName;
    private BigInteger dWfID;
    private String dWfStepDescription;
    private String dWfStepType;
    private Integer dWfStepIsAll;
    /**
     * Omitted by Jackson while null; dWfStepWeight below carries no such annotation.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Integer dWfStepHasWeight;
    /**
     * Held as a Long, and its String overload parses with formatToLong rather than formatToInt.
     */
    private Long dWfStepWeight;
    private Integer dWfStepIsSignature;
    /**
     * The user, token and alias strings from here down are all left out of Jackson output when
     * null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dUsers;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dHasTokens;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dAliases;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dAlias;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String dAliasType;
    
    
    public WorkflowStepBean() {
    }
    
    public BigInteger getdWfStepID() {
        return dWfStepID;
    }
    
    public String getdWfStepName() {
        return dWfStepName;
    }
    
    public BigInteger getdWfID() {
        return dWfID;
    }
    
    public String getdWfStepDescription() {
        return dWfStepDescription;
    }
    
    public String getdWfStepType() {
        return dWfStepType;
    }
    
    public Integer getdWfStepIsAll() {
        return dWfStepIsAll;
    }
    
    public Integer getdWfStepHasWeight() {
        return dWfStepHasWeight;
    }
    
    public Long getdWfStepWeight() {
        return dWfStepWeight;
    }
    
    public Integer getdWfStepIsSignature() {
        return dWfStepIsSignature;
    }
    
    public String getdUsers() {
        return dUsers;
    }
    
    public String getdHasTokens() {
        return dHasTokens;
    }
    
    public String getdAliases() {
        return dAliases;
    }
    
    public String getdAlias() {
        return dAlias;
    }
    
    public String getdAliasType() {
        return dAliasType;
    }
    
    public void setdWfStepID(BigInteger dWfStepID) {
        this.dWfStepID = dWfStepID;
    }
    
    /**
     * Assigns the formatToBigInteger result unconditionally, so a null result replaces a
     * previously set step ID.
     */
    public void setdWfStepID(String dWfStepID) {
        setdWfStepID(RestImplementationUtils.formatToBigInteger(dWfStepID));
    }
    
    public void setdWfStepName(String dWfStepName) {
        this.dWfStepName = dWfStepName;
    }
    
    public void setdWfStepNameNullIfEmpty(String dWfStepName) {
        setdWfStepName(RestImplementationUtils.formatEmptyStringToNull(dWfStepName));
    }
    
    public void setdWfID(BigInteger dWfID) {
        this.dWfID = dWfID;
    }
    
    public void setdWfID(String dWfID) {
        setdWfID(RestImplementationUtils.formatToBigInteger(dWfID));
    }
    
    public void setdWfStepDescription(String dWfStepDescription) {
        this.dWfStepDescription = dWfStepDescription;
    }
    
    public void setdWfStepDescriptionNullIfEmpty(String dWfStepDescription) {
        setdWfStepDescription(RestImplementationUtils.formatEmptyStringToNull(dWfStepDescription));
    }
    
    public void setdWfStepType(String dWfStepType) {
        this.dWfStepType = dWfStepType;
    }
    
    public void setdWfStepTypeNullIfEmpty(String dWfStepType) {
        setdWfStepType(RestImplementationUtils.formatEmptyStringToNull(dWfStepType));
    }
    
    public void setdWfStepIsAll(Integer dWfStepIsAll) {
        this.dWfStepIsAll = dWfStepIsAll;
    }
    
    /**
     * Parses with formatToInt and stores only a non-null result. For example, after
     * setdWfStepIsAll(1), a call whose parse yields null leaves dWfStepIsAll at 1; on a new bean
     * the field stays null.
     */
    public void setdWfStepIsAll(String dWfStepIsAll) {
        Integer dWfStepIsAllVal = RestImplementationUtils.formatToInt(dWfStepIsAll);
        
        if (dWfStepIsAllVal != null) {
            setdWfStepIsAll(dWfStepIsAllVal);
        }
    }
    
    public void setdWfStepHasWeight(Integer dWfStepHasWeight) {
        this.dWfStepHasWeight = dWfStepHasWeight;
    }
    
    /**
     * Uses the same guard, so a skipped parse on a new bean leaves the property null, and its
     * NON_EMPTY annotation then drops it from output.
     */
    public void setdWfStepHasWeight(String dWfStepHasWeight) {
        Integer dWfStepHasWeightVal = RestImplementationUtils.formatToInt(dWfStepHasWeight);
        
        if (dWfStepHasWeightVal != null) {
            setdWfStepHasWeight(dWfStepHasWeightVal);
        }
    }
    
    public void setdWfStepWeight(Long dWfStepWeight) {
        this.dWfStepWeight = dWfStepWeight;
    }
    
    /**
     * Same guard as the integer flags but through formatToLong, so the Long overload is called
     * only with a parsed value.
     */
    public void setdWfStepWeight(String dWfStepWeight) {
        Long dWfStepWeightVal = RestImplementationUtils.formatToLong(dWfStepWeight);
        
        if (dWfStepWeightVal != null) {
            setdWfStepWeight(dWfStepWeightVal);
        }
    }
    
    public void setdWfStepIsSignature(Integer dWfStepIsSignature) {
        this.dWfStepIsSignature = dWfStepIsSignature;
    }
    
    /**
     * Guarded like the other flag setters: only a non-null parse result reaches
     * setdWfStepIsSignature(Integer).
     */
    public void setdWfStepIsSignature(String dWfStepIsSignature) {
        Integer dWfStepIsSignatureVal = RestImplementationUtils.formatToInt(dWfStepIsSignature);
        
        if (dWfStepIsSignatureVal != null) {
            setdWfStepIsSignature(dWfStepIsSignatureVal);
        }
    }
    
    public void setdUsers(String dUsers) {
        this.dUsers = dUsers;
    }
    
    public void setdUsersNullIfEmpty(String dUsers) {
        setdUsers(RestImplementationUtils.formatEmptyStringToNull(dUsers));
    }
    
    public void setdHasTokens(String dHasTokens) {
        this.dHasTokens = dHasTokens;
    }
    
    public void setdHasTokensNullIfEmpty(String dHasTokens) {
        setdHasTokens(RestImplementationUtils.formatEmptyStringToNull(dHasTokens));
    }
    
    public void setdAliases(String dAliases) {
        this.dAliases = dAliases;
    }
    
    public void setdAliasesNullIfEmpty(String dAliases) {
        setdAliases(RestImplementationUtils.formatEmptyStringToNull(dAliases));
    }
    
    public void setdAlias(String dAlias) {
        this.dAlias = dAlias;
    }
    
    public void setdAliasNullIfEmpty(String dAlias) {
        setdAlias(RestImplementationUtils.formatEmptyStringToNull(dAlias));
    }
    
    public void setdAliasType(String dAliasType) {
        this.dAliasType = dAliasType;
    }
    
    public void setdAliasTypeNullIfEmpty(String dAliasType) {
        setdAliasType(RestImplementationUtils.formatEmptyStringToNull(dAliasType));
    }
    
    /**
     * Returns a constant release descriptor; the parameter is not read.
     */
    public static Object idcVersionInfo(Object dummy) {
        return "releaseInfo=" + "dev" + ",releaseRevision=$Rev: 173220 $";
    }
    
}
