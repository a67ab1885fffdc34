/*
 * Stand-in for the host's registry of output formats: a format name maps to a DataFormat class
 * that DataFormatter instantiates. The host's built-in "json" format is DataFormatJson.
 */
package zendatra.data;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DataFormatUtils
{
  protected static Map<String, String> s_formats = new ConcurrentHashMap<>();

  static
  {
    init();
  }

  /** Registers the built-in formats. */
  public static void init()
  {
    registerFormat("json", DataFormatJson.class.getName());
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

  /** Appends the properties, under name, to the formatter's output. */
  public static void appendProperties(DataFormatter formatter, String name, Properties props,
    int flags)
  {
    formatter.appendProperties(name, props);
  }
}
