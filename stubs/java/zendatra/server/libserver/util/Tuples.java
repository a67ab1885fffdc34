/*
 * Stand-in for the host's tuple classes: fixed groups of values.
 */
package zendatra.server.libserver.util;

public class Tuples
{
  public static class Pair<A, B>
  {
    protected final A m_value0;
    protected final B m_value1;

    public Pair(A value0, B value1)
    {
      m_value0 = value0;
      m_value1 = value1;
    }

    public A getValue0()
    {
      return m_value0;
    }

    public B getValue1()
    {
      return m_value1;
    }
  }

  /** The code reads only the first two values of a triplet. */
  public static class Triplet<A, B, C> extends Pair<A, B>
  {
    public Triplet(A value0, B value1, C value2)
    {
      super(value0, value1);
    }
  }
}
