/*
 * Stand-in for the security platform's context factory: hands out the one local context.
 */
package oracle.security.jps;

public class JpsContextFactory
{
  protected static final JpsContextFactory s_factory = new JpsContextFactory();
  protected final JpsContext m_context = new JpsContext();

  public static JpsContextFactory getContextFactory() throws JpsException
  {
    return s_factory;
  }

  public JpsContext getContext() throws JpsException
  {
    return m_context;
  }
}
