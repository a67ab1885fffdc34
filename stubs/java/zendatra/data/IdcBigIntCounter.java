/*
 * Stand-in for the host's big-int counter: a named database sequence.
 */
package zendatra.data;

public class IdcBigIntCounter
{
  public String m_name;

  public IdcBigIntCounter(String name)
  {
    m_name = name;
  }
}
