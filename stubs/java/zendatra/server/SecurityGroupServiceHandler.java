/*
 * Stand-in for the host's security group administration: ADD_GROUP stores the group
 * (dGroupName, dDescription, dPrivilege) in the SecurityGroups table and adds its name to the
 * securityGroups option list; DELETE_GROUP removes both. Each then fires its hook, postAddGroup or
 * postDeleteGroup.
 */
package zendatra.server;

import java.util.List;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

public class SecurityGroupServiceHandler extends ServiceHandler
{
  public void addGroup() throws DataException, ServiceException
  {
    m_workspace.execute("Igroup", m_binder);
    SharedObjects.getTable("securityGroups").addRowWithList(List.of(m_binder.getLocal("dGroupName")));
    m_service.executeFilter("postAddGroup");
  }

  public void deleteGroup() throws DataException, ServiceException
  {
    m_workspace.execute("Dgroup", m_binder);
    DataResultSet groups = SharedObjects.getTable("securityGroups");
    DataResultSet kept = new DataResultSet(new String[] { "dGroupName" });
    for (boolean more = groups.first(); more; more = groups.next())
    {
      if (!groups.getStringValue(0).equals(m_binder.getLocal("dGroupName")))
      {
        kept.addRowWithList(List.of(groups.getStringValue(0)));
      }
    }
    SharedObjects.putTable("securityGroups", kept);
    m_service.executeFilter("postDeleteGroup");
  }
}
