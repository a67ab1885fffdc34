/*
 * Stand-in for the host's script function entry: the function's name and its definition row, as
 * handed to ScriptExtensionsAdaptor.evaluateFunction by the script engine (PageMerger).
 */
package zendatra.common;

public class ScriptInfo
{
  public Object m_entry;
  public String m_key;
}
