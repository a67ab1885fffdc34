/*
 * Stand-in for the host's per-thread values. The stand-in host sets none (it serves one tenant,
 * so a request has no service instance id), so every lookup finds nothing.
 */
package zendatra.common;

public class IdcThreadLocalUtils
{
  public static Object get(String key)
  {
    return null;
  }
}
