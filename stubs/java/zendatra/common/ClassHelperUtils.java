/*
 * Stand-in for the host's class lookup.
 */
package zendatra.common;

/**
 * Loads a class through Class.forName and turns a class that cannot be found into a
 * ServiceException.
 */
public class ClassHelperUtils
{
  public static Class<?> createClass(String className) throws ServiceException
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new ServiceException(e, "csUnableToFindClass", className);
    }
  }
}
