/*
 * Holds the optional body of a copy request: dDocName names the new copy, and every other
 * property is a metadata value for it, kept in the order given.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import static zendatra.rest.RestImplementationUtils.formatEmptyStringToNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bean for the changes applied to a copied revision.
 */
public class CopyChangeBean
{
  private String dDocName;

  private Map<String, Object> values = new LinkedHashMap<>();

  public CopyChangeBean()
  {
  }

  public String getdDocName()
  {
    return dDocName;
  }

  public void setdDocName(String dDocName)
  {
    this.dDocName = formatEmptyStringToNull(dDocName);
  }

  @JsonAnySetter
  public void set(String key, Object value)
  {
    values.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getValues()
  {
    return values;
  }
}
