/*
 * Stand-in for the host's user record: the name of the user a request runs for.
 */
package zendatra.shared;

public class UserData
{
  public String m_name;

  public UserData(String name)
  {
    m_name = name;
  }
}
