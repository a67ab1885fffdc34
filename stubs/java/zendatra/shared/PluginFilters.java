/*
 * Stand-in for the host's filter chain. Components register filter classes for hooks; filter
 * runs them in load order, a new instance each call, with the registered parameter cached on the
 * context as "filterParameter".
 */
package zendatra.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class PluginFilters
{
  /** Per hook: rows of { class name, parameter, load order }, sorted by load order. */
  protected static Map<String, List<String[]>> s_filters = new ConcurrentHashMap<>();

  public static synchronized void registerFilter(String hook, String className, String parameter,
    int loadOrder)
  {
    List<String[]> list = new ArrayList<>(s_filters.getOrDefault(hook, new ArrayList<>()));
    list.add(new String[] { className, parameter, Integer.toString(loadOrder) });
    list.sort((a, b) -> Integer.parseInt(a[2]) - Integer.parseInt(b[2]));
    s_filters.put(hook, list);
  }

  public static int filter(String hook, Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    for (String[] def : s_filters.getOrDefault(hook, new ArrayList<>()))
    {
      FilterImplementor impl;
      try
      {
        impl = (FilterImplementor)Class.forName(def[0]).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new ServiceException("Unable to create the filter " + def[0] + " for " + hook, e);
      }
      if (cxt != null)
      {
        cxt.setCachedObject("filterParameter", def[1]);
      }
      int ret = impl.doFilter(ws, binder, cxt);
      if (ret != FilterImplementor.CONTINUE)
      {
        return ret;
      }
    }
    return FilterImplementor.CONTINUE;
  }
}
