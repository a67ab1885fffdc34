/*
 * Stand-in for the host's string builder, over java.lang.StringBuilder.
 */
package zendatra.common;

public class IdcStringBuilder implements CharSequence
{
  protected StringBuilder m_builder = new StringBuilder();

  public IdcStringBuilder()
  {
  }

  public IdcStringBuilder(String str)
  {
    m_builder.append(str);
  }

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

  public IdcStringBuilder append(CharSequence seq)
  {
    m_builder.append(seq);
    return this;
  }

  public int length()
  {
    return m_builder.length();
  }

  public char charAt(int index)
  {
    return m_builder.charAt(index);
  }

  public String subSequence(int start, int end)
  {
    return m_builder.substring(start, end);
  }

  public String toString()
  {
    return m_builder.toString();
  }
}
