/*
 * Stand-in for the host's class loader helper: loads a class by name and creates m_obj with the
 * constructor that takes the given arguments.
 */
package zendatra.common;

import java.lang.reflect.Constructor;

public class ClassHelper
{
  public Object m_obj;

  /** Loads the class and creates m_obj with its no-argument constructor. */
  public Class<?> init(String className) throws ServiceException
  {
    return init(className, new Object[0]);
  }

  public Class<?> init(String className, Object[] args) throws ServiceException
  {
    Class<?> cl = ClassHelperUtils.createClass(className);
    for (Constructor<?> ctor : cl.getConstructors())
    {
      Class<?>[] types = ctor.getParameterTypes();
      boolean fits = types.length == args.length;
      for (int i = 0; fits && i < types.length; i++)
      {
        fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
      }
      if (fits)
      {
        try
        {
          m_obj = ctor.newInstance(args);
          return cl;
        }
        catch (ReflectiveOperationException e)
        {
          throw new ServiceException(e, "csUnableToCreateClass", className);
        }
      }
    }
    throw new ServiceException(null, "csUnableToCreateClass", className);
  }
}
