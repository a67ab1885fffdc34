/*
 * Carries one document profile for JSON binding: fixed profile properties plus a map for any other
 * field. Unlike the other beans here, the plain setters store their argument untouched, and each
 * string property has a separate NullIfEmpty variant that runs the value through
 * formatEmptyStringToNull before delegating to the plain setter. Integer and Boolean properties
 * instead have a String overload that converts with formatToInt or formatToBoolean and keeps the
 * old value when conversion gives null. Unknown fields flow into the map through the any-setter
 * and back out through the any-getter, with no basic-shape filter like the one MetadataBean
 * applies.
 */
package zendatra.rest.beans.system;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.data.FieldInfo;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;
import static zendatra.rest.RestImplementationUtils.formatToBoolean;
import static zendatra.rest.RestImplementationUtils.formatToInt;
import static zendatra.rest.RestImplementationUtils.formatValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The docProfile bean used for serializing to JSON.
 */
public class DocProfileBean {
  /**
   * dpName through isValid carry no inclusion annotation, so they follow the mapper's default rule
   * and may be written even when null; only the annotated fields below are dropped when null or
   * empty.
   */
  private String dpName;
  private String dpDescription;
  private String dpDisplayLabel;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpTriggerField;
  private String dpTriggerValue;
  private String dDocClass;
  private Boolean isValid;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Boolean defFileExists; // does a def file exist for this token?
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dpExludeNonRuleFields;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dpHasLinkScripts;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dpHasCheckinLinkScript;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpCheckinLinkScriptIsCustom;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpCheckinLinkCustomScript;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpCheckinLinkScriptSummary;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dpHasSearchLinkScript;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Integer dpSearchLinkScriptIsCustom;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpSearchLinkCustomScript;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private String dpSearchLinkScriptSummary;

  /**
   * Catch-all for fields with no fixed member. A repeated key overwrites the earlier value, and
   * set stores every key it receives, including ones that match a fixed property name.
   */
  private Map<String, Object> values = new HashMap<>();

  public DocProfileBean() {
  }

  public String getDpName() {
    return dpName;
  }

  /**
   * Stores the argument as given, including an empty string; callers that want empty treated as
   * absent use setDpNameNullIfEmpty.
   */
  public void setDpName(String dpName) {
    this.dpName = dpName;
  }

  /**
   * Normalizes through formatEmptyStringToNull and then delegates to setDpName, so any later
   * change to setDpName also applies here; the other NullIfEmpty setters follow the same pattern.
   */
  public void setDpNameNullIfEmpty(String dpName) {
    setDpName(formatEmptyStringToNull(dpName));
  }

  public String getDpDescription() {
    return dpDescription;
  }

  public void setDpDescription(String dpDescription) {
    this.dpDescription = dpDescription;
  }

  public void setDpDescriptionNullIfEmpty(String dpDescription) {
    setDpDescription(formatEmptyStringToNull(dpDescription));
  }

  public String getDpDisplayLabel() {
    return dpDisplayLabel;
  }

  public void setDpDisplayLabel(String dpDisplayLabel) {
    this.dpDisplayLabel = dpDisplayLabel;
  }

  public void setDpDisplayLabelNullIfEmpty(String dpDisplayLabel) {
    setDpDisplayLabel(formatEmptyStringToNull(dpDisplayLabel));
  }

  public String getDpTriggerField() {
    return dpTriggerField;
  }

  public void setDpTriggerField(String dpTriggerField) {
    this.dpTriggerField = dpTriggerField;
  }

  public void setDpTriggerFieldNullIfEmpty(String dpTriggerField) {
    setDpTriggerField(formatEmptyStringToNull(dpTriggerField));
  }

  public String getDpTriggerValue() {
    return dpTriggerValue;
  }

  public void setDpTriggerValue(String dpTriggerValue) {
    this.dpTriggerValue = dpTriggerValue;
  }

  public void setDpTriggerValueNullIfEmpty(String dpTriggerValue) {
    setDpTriggerValue(formatEmptyStringToNull(dpTriggerValue));
  }

  public String getdDocClass() {
    return dDocClass;
  }

  public void setdDocClass(String dDocClass) {
    this.dDocClass = dDocClass;
  }

  public void setdDocClassNullIfEmpty(String dDocClass) {
    setdDocClass(formatEmptyStringToNull(dDocClass));
  }

  public Boolean getIsValid() {
    return isValid;
  }

  public void setIsValid(Boolean isValid) {
    this.isValid = isValid;
  }

  /**
   * When formatToBoolean returns null nothing is stored, so isValid keeps its earlier value
   * instead of being cleared.
   */
  public void setIsValid(String isValid) {
    Boolean isValidVal = formatToBoolean(isValid);
    if (isValidVal != null) {
      setIsValid(isValidVal);
    }
  }

  public Boolean getDefFileExists() {
    return defFileExists;
  }

  public void setDefFileExists(Boolean defFileExists) {
    this.defFileExists = defFileExists;
  }

  /**
   * Same rule as setIsValid(String); because defFileExists is NON_EMPTY, a field left null stays
   * out of the output.
   */
  public void setDefFileExists(String defFileExists) {
    Boolean defFileExistsVal = formatToBoolean(defFileExists);
    if (defFileExistsVal != null) {
      setDefFileExists(defFileExistsVal);
    }
  }

  public Integer getDpExludeNonRuleFields() {
    return dpExludeNonRuleFields;
  }

  public void setDpExludeNonRuleFields(Integer dpExludeNonRuleFields) {
    this.dpExludeNonRuleFields = dpExludeNonRuleFields;
  }

  /**
   * Converts with formatToInt and ignores a null result, so an earlier value survives. The Integer
   * overload, by contrast, clears the field when passed null.
   */
  public void setDpExludeNonRuleFields(String dpExludeNonRuleFields) {
    Integer dpExludeNonRuleFieldsVal = formatToInt(dpExludeNonRuleFields);
    if (dpExludeNonRuleFieldsVal != null) {
      setDpExludeNonRuleFields(dpExludeNonRuleFieldsVal);
    }
  }

  public Integer getDpHasLinkScripts() {
    return dpHasLinkScripts;
  }

  public void setDpHasLinkScripts(Integer dpHasLinkScripts) {
    this.dpHasLinkScripts = dpHasLinkScripts;
  }

  public void setDpHasLinkScripts(String dpHasLinkScripts) {
    Integer dpHasLinkScriptsVal = formatToInt(dpHasLinkScripts);
    if (dpHasLinkScriptsVal != null) {
      setDpHasLinkScripts(dpHasLinkScriptsVal);
    }
  }

  public Integer getDpHasCheckinLinkScript() {
    return dpHasCheckinLinkScript;
  }

  public void setDpHasCheckinLinkScript(Integer dpHasCheckinLinkScript) {
    this.dpHasCheckinLinkScript = dpHasCheckinLinkScript;
  }

  public void setDpHasCheckinLinkScript(String dpHasCheckinLinkScript) {
    Integer dpHasCheckinLinkScriptVal = formatToInt(dpHasCheckinLinkScript);
    if (dpHasCheckinLinkScriptVal != null) {
      setDpHasCheckinLinkScript(dpHasCheckinLinkScriptVal);
    }
  }

  public String getDpCheckinLinkScriptIsCustom() {
    return dpCheckinLinkScriptIsCustom;
  }

  /**
   * Kept as a String with a NullIfEmpty variant, while dpSearchLinkScriptIsCustom is an Integer
   * with a converting overload, so the two flags are set in different ways.
   */
  public void setDpCheckinLinkScriptIsCustom(String dpCheckinLinkScriptIsCustom) {
    this.dpCheckinLinkScriptIsCustom = dpCheckinLinkScriptIsCustom;
  }

  public void setDpCheckinLinkScriptIsCustomNullIfEmpty(String dpCheckinLinkScriptIsCustom) {
    setDpCheckinLinkScriptIsCustom(formatEmptyStringToNull(dpCheckinLinkScriptIsCustom));
  }

  public String getDpCheckinLinkCustomScript() {
    return dpCheckinLinkCustomScript;
  }

  public void setDpCheckinLinkCustomScript(String dpCheckinLinkCustomScript) {
    this.dpCheckinLinkCustomScript = dpCheckinLinkCustomScript;
  }

  public void setDpCheckinLinkCustomScriptNullIfEmpty(String dpCheckinLinkCustomScript) {
    setDpCheckinLinkCustomScript(formatEmptyStringToNull(dpCheckinLinkCustomScript));
  }

  public String getDpCheckinLinkScriptSummary() {
    return dpCheckinLinkScriptSummary;
  }

  public void setDpCheckinLinkScriptSummary(String dpCheckinLinkScriptSummary) {
    this.dpCheckinLinkScriptSummary = dpCheckinLinkScriptSummary;
  }

  public void setDpCheckinLinkScriptSummaryNullIfEmpty(String dpCheckinLinkScriptSummary) {
    setDpCheckinLinkScriptSummary(formatEmptyStringToNull(dpCheckinLinkScriptSummary));
  }

  public Integer getDpHasSearchLinkScript() {
    return dpHasSearchLinkScript;
  }

  public void setDpHasSearchLinkScript(Integer dpHasSearchLinkScript) {
    this.dpHasSearchLinkScript = dpHasSearchLinkScript;
  }

  public void setDpHasSearchLinkScript(String dpHasSearchLinkScript) {
    Integer dpHasSearchLinkScriptVal = formatToInt(dpHasSearchLinkScript);
    if (dpHasSearchLinkScriptVal != null) {
      setDpHasSearchLinkScript(dpHasSearchLinkScriptVal);
    }
  }

  public Integer getDpSearchLinkScriptIsCustom() {
    return dpSearchLinkScriptIsCustom;
  }

  public void setDpSearchLinkScriptIsCustom(Integer dpSearchLinkScriptIsCustom) {
    this.dpSearchLinkScriptIsCustom = dpSearchLinkScriptIsCustom;
  }

  /**
   * Integer counterpart of the check-in flag above; a null from formatToInt keeps the prior value.
   */
  public void setDpSearchLinkScriptIsCustom(String dpSearchLinkScriptIsCustom) {
    Integer dpSearchLinkScriptIsCustomVal = formatToInt(dpSearchLinkScriptIsCustom);
    if (dpSearchLinkScriptIsCustomVal != null) {
      setDpSearchLinkScriptIsCustom(dpSearchLinkScriptIsCustomVal);
    }
  }

  public String getDpSearchLinkCustomScript() {
    return dpSearchLinkCustomScript;
  }

  public void setDpSearchLinkCustomScript(String dpSearchLinkCustomScript) {
    this.dpSearchLinkCustomScript = dpSearchLinkCustomScript;
  }

  public void setDpSearchLinkCustomScriptNullIfEmpty(String dpSearchLinkCustomScript) {
    setDpSearchLinkCustomScript(formatEmptyStringToNull(dpSearchLinkCustomScript));
  }

  public String getDpSearchLinkScriptSummary() {
    return dpSearchLinkScriptSummary;
  }

  public void setDpSearchLinkScriptSummary(String dpSearchLinkScriptSummary) {
    this.dpSearchLinkScriptSummary = dpSearchLinkScriptSummary;
  }

  public void setDpSearchLinkScriptSummaryNullIfEmpty(String dpSearchLinkScriptSummary) {
    setDpSearchLinkScriptSummary(formatEmptyStringToNull(dpSearchLinkScriptSummary));
  }

  /**
   * Jackson calls this while reading for every property that has no matching setter. Each pair is
   * stored unchanged, with no basic-shape check like the one in MetadataBean.set.
   */
  @JsonAnySetter
  public void set(String key, Object value) {
    values.put(key, value);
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
    // Returns the live map rather than a copy, and its entries are written as top-level properties
    // next to the fixed ones.
    return values;
  }

  /**
   * Returns null when the key is absent or holds null. Other non-String values go through
   * String.valueOf, so Boolean.TRUE yields "true".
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
   * Ignores its argument and returns a constant release string.
   */
  public static Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174184 $";
  }
}
