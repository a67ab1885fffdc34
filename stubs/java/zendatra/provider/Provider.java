/*
 * Stand-in for the host's provider: a named, started service of the server (the system database,
 * the file store) and the object it provides.
 */
package zendatra.provider;

public class Provider
{
  protected final String m_name;
  protected final Object m_provider;

  public Provider(String name, Object provider)
  {
    m_name = name;
    m_provider = provider;
  }

  public String getName()
  {
    return m_name;
  }

  /** The Workspace of a database provider, the FileStoreProvider of a file store. */
  public Object getProvider()
  {
    return m_provider;
  }

  /** IsStarted: a registered provider is started; other states are the default given. */
  public boolean checkState(String state, boolean dflt)
  {
    return state.equals("IsStarted") || dflt;
  }
}
