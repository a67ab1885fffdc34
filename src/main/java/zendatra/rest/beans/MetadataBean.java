/*
 * Holds one content item's metadata for JSON binding: a fixed set of common fields with getters
 * and setters, plus a map that catches every other field. Most string setters pass their input
 * through formatEmptyStringToNull, and the two date setters also pass it through
 * formatISO8601DateIgnoreError; NON_NULL keeps any field left null out of the output. Extra fields
 * reach the map through set, either from Jackson's any-setter while reading or from set(key,
 * origVal, fi), which first formats a raw value with its FieldInfo. Keys listed in
 * F_BASIC_SHAPE_KEYS are refused there. When writing, getValues emits the map's entries as
 * properties alongside the fixed fields.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.common.Report;
import zendatra.data.FieldInfo;
import zendatra.rest.v1_1.RestImplementationBase;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;
import static zendatra.rest.RestImplementationUtils.formatISO8601DateIgnoreError;
import static zendatra.rest.RestImplementationUtils.formatToBigInteger;
import static zendatra.rest.RestImplementationUtils.formatToLong;
import static zendatra.rest.RestImplementationUtils.formatValue;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * A bean that is used to represent a Content Item's Metadata. The metadata
 * fields that are common to all Content Items (e.g. title, docType, id) are
 * hardcoded. All other fields are put in the values Map.
 */
public class MetadataBean {
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocName;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private BigInteger dID;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocType;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocTitle;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dRevLabel;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dSecurityGroup;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocAuthor;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dStatus;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dOriginalName;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dFormat;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Long dFileSize;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocCreatedDate;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocCreator;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocLastModifiedDate;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String dDocLastModifier;

  /**
   * Keys are field names, and a repeated key replaces the earlier value. Values keep whatever type
   * set received or formatValue produced.
   */
  private Map<String, Object> values = new HashMap<>();

  public MetadataBean() {
  }

  public String getdDocName() {
    return dDocName;
  }

  public void setdDocName(String dDocName) {
    this.dDocName = formatEmptyStringToNull(dDocName);
  }

  public BigInteger getdID() {
    return dID;
  }

  public void setdID(BigInteger dID) {
    this.dID = dID;
  }

  /**
   * String form for raw input: the result of formatToBigInteger is stored as is, so a null result
   * clears dID, unlike setdFileSize(String) below.
   */
  public void setdID(String dID) {
    setdID(formatToBigInteger(dID));
  }

  public String getdDocType() {
    return dDocType;
  }

  public void setdDocType(String dDocType) {
    this.dDocType = formatEmptyStringToNull(dDocType);
  }

  public String getdDocTitle() {
    return dDocTitle;
  }

  public void setdDocTitle(String dDocTitle) {
    this.dDocTitle = formatEmptyStringToNull(dDocTitle);
  }

  public String getdRevLabel() {
    return dRevLabel;
  }

  public void setdRevLabel(String dRevLabel) {
    this.dRevLabel = formatEmptyStringToNull(dRevLabel);
  }

  public String getdSecurityGroup() {
    return dSecurityGroup;
  }

  public void setdSecurityGroup(String dSecurityGroup) {
    this.dSecurityGroup = formatEmptyStringToNull(dSecurityGroup);
  }

  public String getdDocAuthor() {
    return dDocAuthor;
  }

  public void setdDocAuthor(String dDocAuthor) {
    this.dDocAuthor = formatEmptyStringToNull(dDocAuthor);
  }

  public String getdStatus() {
    return dStatus;
  }

  public void setdStatus(String dStatus) {
    this.dStatus = formatEmptyStringToNull(dStatus);
  }

  public String getdOriginalName() {
    return dOriginalName;
  }

  public void setdOriginalName(String dOriginalName) {
    this.dOriginalName = formatEmptyStringToNull(dOriginalName);
  }

  public String getdFormat() {
    return dFormat;
  }

  public void setdFormat(String dFormat) {
    this.dFormat = formatEmptyStringToNull(dFormat);
  }

  public Long getdFileSize() {
    return dFileSize;
  }

  public void setdFileSize(Long dFileSize) {
    this.dFileSize = dFileSize;
  }

  /**
   * The converted value is stored only when formatToLong returns non-null; otherwise any earlier
   * dFileSize stays as it was.
   */
  public void setdFileSize(String dFileSize) {
    Long dFileSizeVal = formatToLong(dFileSize);
    if (dFileSizeVal != null) {
      setdFileSize(dFileSizeVal);
    }
  }

  public String getdDocCreatedDate() {
    return dDocCreatedDate;
  }

  public void setdDocCreatedDate(String dDocCreatedDate) {
    // The date is formatted first and that result then goes through formatEmptyStringToNull, so
    // the empty check applies to the formatted output rather than the raw input.
    this.dDocCreatedDate = formatEmptyStringToNull(formatISO8601DateIgnoreError(dDocCreatedDate));
  }

  public String getdDocCreator() {
    return dDocCreator;
  }

  public void setdDocCreator(String dDocCreator) {
    this.dDocCreator = formatEmptyStringToNull(dDocCreator);
  }

  public String getdDocLastModifiedDate() {
    return dDocLastModifiedDate;
  }

  public void setdDocLastModifiedDate(String dDocLastModifiedDate) {
    this.dDocLastModifiedDate = formatEmptyStringToNull(formatISO8601DateIgnoreError(dDocLastModifiedDate));
  }

  public String getdDocLastModifier() {
    return dDocLastModifier;
  }

  public void setdDocLastModifier(String dDocLastModifier) {
    this.dDocLastModifier = formatEmptyStringToNull(dDocLastModifier);
  }

  /**
   * Generically put a value into the "values" map, unless the key belongs
   * to the basic shape.
   */
  @JsonAnySetter
  public void set(String key, Object value) {
    // A key in F_BASIC_SHAPE_KEYS is never put into the map, so its value is dropped here, and a
    // trace line is written only when verbose reporting is on.
    if(!RestImplementationBase.F_BASIC_SHAPE_KEYS.contains(key)) {
      values.put(key, value);
    } else if(Report.m_verbose) {
      Report.trace("idcrest", "use basic shape for field: " + key, null);
    }
  }

  /**
   * Put the value from a metadata print into the value map.  The field info
   * is used to format the value.
   */
  public void set(String key, String origVal, FieldInfo fi) {
    set(key, formatValue(fi, origVal));
  }

  @JsonAnyGetter
  public Map<String, Object> getValues() {
    // Returns the live map, not a copy, so a caller's changes show up in later getAsString calls
    // and in the serialized output.
    return values;
  }

  /**
   * Returns null when the key is absent or maps to null. A String comes back unchanged and
   * anything else goes through String.valueOf, so a stored Long 42 gives "42".
   */
  public String getAsString(String key) {
    Object valueObj = values.get(key);
    String value = null;
    if (valueObj != null) {
      if (valueObj instanceof String) {
        value = (String) valueObj;
      } else {
        value = String.valueOf(valueObj);
      }
    }
    return value;
  }

  /**
   * Ignores its argument and always returns the same constant release string.
   */
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 173220 $";
  }
}
