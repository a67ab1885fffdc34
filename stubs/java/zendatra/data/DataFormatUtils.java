/*
 * Stand-in for the host's registry of output formats: a format name maps to a DataFormat class
 * that DataFormatter instantiates.
 */
package zendatra.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataFormatUtils
{
  protected static Map<String, String> s_formats = new ConcurrentHashMap<>();

  /** The host registers its built-in formats here; the stand-in has none. */
  public static void init()
  {
  }

  public static void registerFormat(String name, String className)
  {
    s_formats.put(name, className);
  }

  /** Appends the binder to the formatter's output; name, when not null, heads it. */
  public static void appendDataBinder(DataFormatter formatter, String name, DataBinder binder,
    int flags)
  {
    formatter.appendDataBinder(name, binder);
  }
}
