/*
 * Stand-in for the host's administrator alerts: alerts by ID, each with its message, link and
 * flags, held while the server runs.
 */
package zendatra.server.alert;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class AlertUtils
{
  protected static Map<String, String[]> s_alerts = new ConcurrentHashMap<>();

  public static boolean existsAlert(String id, int flags) throws ServiceException, DataException
  {
    return s_alerts.containsKey(id);
  }

  public static void setAlertSimple(String id, String msg, String url, int flags)
    throws ServiceException, DataException
  {
    s_alerts.put(id, new String[] { msg, url, Integer.toString(flags) });
  }

  public static void deleteAlertSimple(String id) throws ServiceException, DataException
  {
    s_alerts.remove(id);
  }
}
