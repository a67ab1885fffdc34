/*
 * Stand-in for the host's component list: the components the start loaded (Components=).
 */
package zendatra.server.utils;

public class ComponentListManager
{
  public static ComponentListEditor getEditor()
  {
    return new ComponentListEditor();
  }
}
