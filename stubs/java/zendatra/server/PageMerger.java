/*
 * Stand-in for the host's script engine (idoc). evaluateScript replaces each <$...$> tag of a text
 * with its value: a binder or setting value by name, a quoted string or number, a script function
 * call fn(arg, ...) (the registered ScriptExtensions, see ScriptExtensionUtils), or an assignment
 * name=value that sets a local binder value and shows nothing. Resources (includes and mail
 * templates) come from the component definitions (Resources result set: name, file beside the
 * definition); a resource that no component defines evaluates to nothing.
 */
package zendatra.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.ExecutionContext;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

public class PageMerger
{
  protected static Map<String, String> s_resources = new ConcurrentHashMap<>();
  protected static final Pattern ASSIGNMENT = Pattern.compile("([\\w:.]+)\\s*=\\s*(.+)", Pattern.DOTALL);
  protected static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\((.*)\\)", Pattern.DOTALL);
  protected static final Pattern ARGUMENT = Pattern.compile("\\s*(\"[^\"]*\"|[^,]+)");

  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;

  public PageMerger(DataBinder binder, ExecutionContext cxt)
  {
    m_binder = binder;
    m_cxt = cxt;
    if (cxt != null)
    {
      cxt.setCachedObject("DataBinder", binder);
    }
  }

  public static void registerResource(String name, String text)
  {
    s_resources.put(name, text);
  }

  public String evaluateResourceInclude(String name) throws IOException
  {
    String text = s_resources.get(name);
    return (text == null) ? "" : evaluateScript(text);
  }

  public String evaluateScript(String script) throws IOException
  {
    StringBuilder out = new StringBuilder();
    int pos = 0;
    int start;
    while ((start = script.indexOf("<$", pos)) >= 0)
    {
      int end = script.indexOf("$>", start + 2);
      if (end < 0)
      {
        break;
      }
      out.append(script, pos, start);
      String tag = script.substring(start + 2, end).trim();
      Matcher assignment = ASSIGNMENT.matcher(tag);
      if (assignment.matches())
      {
        m_binder.putLocal(assignment.group(1), ScriptUtils.getDisplayString(value(assignment.group(2)), m_cxt));
      }
      else
      {
        out.append(ScriptUtils.getDisplayString(value(tag), m_cxt));
      }
      pos = end + 2;
    }
    return out.append(script.substring(pos)).toString();
  }

  protected Object value(String expr) throws IOException
  {
    expr = expr.trim();
    if (expr.length() >= 2 && expr.startsWith("\"") && expr.endsWith("\""))
    {
      return expr.substring(1, expr.length() - 1);
    }
    if (expr.matches("-?\\d+"))
    {
      return Long.parseLong(expr);
    }
    Matcher call = CALL.matcher(expr);
    if (call.matches())
    {
      List<Object> args = new ArrayList<>();
      Matcher arg = ARGUMENT.matcher(call.group(2));
      while (arg.find())
      {
        if (!arg.group(1).isBlank())
        {
          args.add(value(arg.group(1)));
        }
      }
      try
      {
        return ScriptExtensionUtils.evaluateFunction(call.group(1), args.toArray(), m_cxt);
      }
      catch (ServiceException | RuntimeException e)
      {
        throw new IOException("Script error in " + expr + ": " + e.getMessage(), e);
      }
    }
    String value = m_binder.getAllowMissing(expr);
    return (value != null) ? value : SharedObjects.getEnvironmentValue(expr);
  }

  /** The host frees the merger's temporary values here; the stand-in keeps none. */
  public void releaseAllTemporary()
  {
  }
}
