/*
 * Stand-in for the host's administrator alerts: the IDs of the alerts set, held while the server
 * runs (nothing reads an alert's message, link or flags).
 */
package zendatra.server.alert;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class AlertUtils
{
  protected static Set<String> s_alerts = ConcurrentHashMap.newKeySet();

  public static boolean existsAlert(String id, int flags) throws ServiceException, DataException
  {
    return s_alerts.contains(id);
  }

  public static void setAlertSimple(String id, String msg, String url, int flags)
    throws ServiceException, DataException
  {
    s_alerts.add(id);
  }

  public static void deleteAlertSimple(String id) throws ServiceException, DataException
  {
    s_alerts.remove(id);
  }
}
