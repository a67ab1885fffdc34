/*
 * Holds any set of named values for a JSON response or request body, in the order they were set.
 * Jackson writes the values flat, as the bean's own properties, and reads every property of a
 * body into them. Null values are kept and written as JSON null.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean of arbitrary keys and values, used wherever a response has no fixed shape.
 */
public class GenericBean
{
  private Map<String, Object> values = new LinkedHashMap<>();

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

  @JsonIgnore
  public boolean isEmpty()
  {
    return values.isEmpty();
  }
}
