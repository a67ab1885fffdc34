/*
 * Stand-in for the host's script extension base: a component's script functions, by name, with
 * one definition row each ([0] id, [1] argument count, ..., last: return type). The script engine
 * (PageMerger through ScriptExtensionUtils) finds a function here and calls evaluateFunction.
 */
package zendatra.common;

public abstract class ScriptExtensionsAdaptor
{
  protected String[] m_functionTable;
  protected int[][] m_functionDefinitionTable;

  /** The entry of the named function, or null when this extension has none. */
  public ScriptInfo getFunction(String name)
  {
    for (int i = 0; i < m_functionTable.length; i++)
    {
      if (m_functionTable[i].equals(name))
      {
        ScriptInfo info = new ScriptInfo();
        info.m_key = name;
        info.m_entry = m_functionDefinitionTable[i];
        return info;
      }
    }
    return null;
  }

  /** Puts the result in the last slot of parameters; false when the function is not handled. */
  public boolean evaluateFunction(ScriptInfo info, Object[] parameters, ExecutionContext context)
    throws ServiceException
  {
    return false;
  }
}
