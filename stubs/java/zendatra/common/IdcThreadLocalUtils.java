/*
 * Stand-in for the host's per-thread values.
 */
package zendatra.common;

import java.util.HashMap;
import java.util.Map;

public class IdcThreadLocalUtils
{
  protected static ThreadLocal<Map<String, Object>> s_values = ThreadLocal.withInitial(HashMap::new);

  public static Object get(String key)
  {
    return s_values.get().get(key);
  }
}
