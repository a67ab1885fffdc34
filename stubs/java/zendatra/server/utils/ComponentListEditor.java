/*
 * Stand-in for the host's component list editor: whether a component is enabled (listed in
 * Components=).
 */
package zendatra.server.utils;

import zendatra.common.StringUtils;
import zendatra.shared.SharedObjects;

public class ComponentListEditor
{
  public boolean isComponentEnabled(String name)
  {
    return StringUtils.parseArray(SharedObjects.getEnvironmentValue("Components"), ',', ',').contains(name);
  }
}
