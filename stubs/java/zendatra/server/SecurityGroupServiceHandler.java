/*
 * Stand-in for the host's security group administration: ADD_GROUP stores the group
 * (dGroupName, dDescription, dPrivilege) in the SecurityGroups table and adds its name to the
 * securityGroups option list.
 */
package zendatra.server;

import java.util.List;

import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

public class SecurityGroupServiceHandler extends ServiceHandler
{
  public void addGroup() throws DataException
  {
    m_workspace.execute("Igroup", m_binder);
    SharedObjects.getTable("securityGroups").addRowWithList(List.of(m_binder.getLocal("dGroupName")));
  }
}
