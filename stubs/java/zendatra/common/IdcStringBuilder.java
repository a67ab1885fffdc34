/*
 * Stand-in for the host's string builder, over java.lang.StringBuilder.
 */
package zendatra.common;

public class IdcStringBuilder
{
  protected StringBuilder m_builder = new StringBuilder();

  public IdcStringBuilder append(String str)
  {
    m_builder.append(str);
    return this;
  }

  public IdcStringBuilder append(char ch)
  {
    m_builder.append(ch);
    return this;
  }

  public String toString()
  {
    return m_builder.toString();
  }
}
