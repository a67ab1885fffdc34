/*
 * Stand-in for the host's service definition: the service's name, the Service class that runs
 * it, its template page, access level and its actions, separated by ';':
 *   java:<method>[:<param>...]                   a public no-argument method of a handler or the service
 *   select:<query>:<result set>[:<message>]      a named query into a result set; with a message, no row fails the service
 *   execute:<query>                              a named insert, update or delete
 *   filter:<hook>                                fires the components' filters of the hook
 * The parameters of the action that runs are Service.getCurrentAction()'s.
 */
package zendatra.server;

public class ServiceData implements Cloneable
{
  public String m_name;
  public String m_classID;
  public String m_actions;
  public String m_htmlPage;
  public int m_accessLevel;

  /** A copy for one request, which may change it (e.g. its page). */
  public ServiceData copy()
  {
    try
    {
      return (ServiceData)clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
