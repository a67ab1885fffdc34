/*
 * Stand-in for the host's script extension registry: the extensions the components register
 * (ScriptExtensions result set of a definition), searched in load order when a script calls a
 * function, and the conversion of a function's result to its return type.
 */
package zendatra.server.script;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zendatra.common.ExecutionContext;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;

public class ScriptExtensionUtils
{
  /** Return types of a function definition row's last element. */
  public static final int STRING = 0, BOOLEAN = 1, INTEGER = 2, FLOAT = 3;

  protected static List<ScriptExtensionsAdaptor> s_extensions = new CopyOnWriteArrayList<>();

  public static void registerExtension(ScriptExtensionsAdaptor extension)
  {
    s_extensions.add(extension);
  }

  public static Object computeReturnObject(int type, boolean bVal, int nVal, double qVal, Object objVal)
  {
    switch (type)
    {
      case BOOLEAN:
        return bVal;
      case INTEGER:
        return (long)nVal;
      case FLOAT:
        return qVal;
      default:
        return objVal;
    }
  }

  /** Calls the named function with the given arguments; ServiceException when none has it. */
  public static Object evaluateFunction(String name, Object[] args, ExecutionContext cxt)
    throws ServiceException
  {
    Object[] parameters = new Object[args.length + 1];
    System.arraycopy(args, 0, parameters, 0, args.length);
    for (ScriptExtensionsAdaptor extension : s_extensions)
    {
      ScriptInfo info = extension.getFunction(name);
      if (info != null && extension.evaluateFunction(info, parameters, cxt))
      {
        return parameters[args.length];
      }
    }
    throw new ServiceException("The script function " + name + " is not defined or could not be evaluated.");
  }
}
