/*
 * Stand-in for the host's subject manager: named subjects (documents, dynamicqueries,
 * docstatechange, ...) with a change counter, the callbacks to refresh and the monitors to tell
 * when one changes. notifyChanged counts the change, tells the monitors and refreshes the
 * callbacks; forceRefresh only refreshes them. A failing callback is reported, not passed on.
 */
package zendatra.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import zendatra.common.Report;

public class SubjectManager
{
  protected static Map<String, List<SubjectCallbackAdapter>> s_callbacks = new ConcurrentHashMap<>();
  protected static Map<String, List<SubjectEventMonitor>> s_monitors = new ConcurrentHashMap<>();
  protected static Map<String, AtomicLong> s_counters = new ConcurrentHashMap<>();

  public static void registerCallback(String subject, SubjectCallbackAdapter callback)
  {
    s_callbacks.computeIfAbsent(subject, s -> new CopyOnWriteArrayList<>()).add(callback);
  }

  public static void addSubjectMonitor(String subject, SubjectEventMonitor monitor)
  {
    s_monitors.computeIfAbsent(subject, s -> new CopyOnWriteArrayList<>()).add(monitor);
  }

  public static void notifyChanged(String subject)
  {
    long counter = s_counters.computeIfAbsent(subject, s -> new AtomicLong()).incrementAndGet();
    for (SubjectEventMonitor monitor : s_monitors.getOrDefault(subject, List.of()))
    {
      monitor.handleChange(subject, false, counter, System.currentTimeMillis());
    }
    forceRefresh(subject);
  }

  public static void forceRefresh(String subject)
  {
    for (SubjectCallbackAdapter callback : s_callbacks.getOrDefault(subject, List.of()))
    {
      try
      {
        callback.refresh(subject);
      }
      catch (Exception e)
      {
        Report.error("system", "Refreshing the subject " + subject + " failed.", e);
      }
    }
  }
}
