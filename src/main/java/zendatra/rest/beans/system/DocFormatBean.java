/*
 * Carries one document format record for JSON binding. String fields are stored through
 * formatEmptyStringToNull, and the two numeric fields can be set either directly or from a string
 * via formatToInt. NON_EMPTY keeps null or empty values out of the output.
 */
package zendatra.rest.beans.system;

import com.fasterxml.jackson.annotation.JsonInclude;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;
import static zendatra.rest.RestImplementationUtils.formatToInt;

/**
 * The DocFormat bean used for serializing to JSON.
 */
public class DocFormatBean {
  /**
   * NON_EMPTY omits both null values and empty strings, unlike the NON_NULL rule used in
   * MetadataBean.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dFormat;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dConversion;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dDescription;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dIsEnabled;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String idcComponentName;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String overrideStatus;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer isSystem;

  public DocFormatBean() {
  }

  public String getdFormat() {
    return dFormat;
  }

  public void setdFormat(String dFormat) {
    this.dFormat = formatEmptyStringToNull(dFormat);
  }

  public String getdConversion() {
    return dConversion;
  }

  public void setdConversion(String dConversion) {
    this.dConversion = formatEmptyStringToNull(dConversion);
  }

  public String getdDescription() {
    return dDescription;
  }

  public void setdDescription(String dDescription) {
    this.dDescription = formatEmptyStringToNull(dDescription);
  }

  public Integer getdIsEnabled() {
    return dIsEnabled;
  }

  public void setdIsEnabled(Integer dIsEnabled) {
    this.dIsEnabled = dIsEnabled;
  }

  /**
   * Converts with formatToInt and stores only a non-null result, so input that yields null leaves
   * any earlier value in place. Passing a null Integer to the other overload does clear it.
   */
  public void setdIsEnabled(String dIsEnabled) {
    Integer dIsEnabledVal = formatToInt(dIsEnabled);
    if (dIsEnabledVal != null) {
      setdIsEnabled(dIsEnabledVal);
    }
  }

  public String getIdcComponentName() {
    return idcComponentName;
  }

  public void setIdcComponentName(String idcComponentName) {
    this.idcComponentName = formatEmptyStringToNull(idcComponentName);
  }

  public String getOverrideStatus() {
    return overrideStatus;
  }

  public void setOverrideStatus(String overrideStatus) {
    this.overrideStatus = formatEmptyStringToNull(overrideStatus);
  }

  public Integer getIsSystem() {
    return isSystem;
  }

  public void setIsSystem(Integer isSystem) {
    this.isSystem = isSystem;
  }

  /**
   * Same pattern as setdIsEnabled(String): a null from formatToInt is ignored rather than clearing
   * isSystem.
   */
  public void setIsSystem(String isSystem) {
    Integer isSystemVal = formatToInt(isSystem);
    if (isSystemVal != null) {
      setIsSystem(isSystemVal);
    }
  }

  /**
   * Ignores its argument and returns a constant release string.
   */
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174182 $";
  }
}
