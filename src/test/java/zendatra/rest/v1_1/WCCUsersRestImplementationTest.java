/*
 * Checks the user-permissions resource for the administrator and for an ordinary user. Before any
 * test, the host is configured with both users. A SecurityGroups table holding a Projects group is
 * also written directly into the H2 system database under the data folder, as a group from an
 * earlier run would be. jdoe's permissions must then list Projects among the groups, after Public
 * and Secure.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.Workspace;
import zendatra.server.HostFixture;

public class WCCUsersRestImplementationTest
{
  @BeforeAll
  public static void addUserAndAGroupOfAnEarlierRun() throws Exception
  {
    // configure only appends config.cfg lines, and the host reads them when the first request
    // boots it. This setup must therefore run before any request.
    HostFixture.configure("Users=sysadmin:idc,jdoe:secret");
    // These H2 options keep unquoted identifiers as written and match them case-insensitively.
    Workspace ws = new Workspace("jdbc:h2:file:" + HostFixture.data().resolve("db/system")
      + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    ws.executeSQL("CREATE TABLE SecurityGroups (dGroupName VARCHAR(30) PRIMARY KEY, dDescription VARCHAR(255), dPrivilege INT)");
    ws.executeSQL("INSERT INTO SecurityGroups VALUES ('Projects', 'added before a restart', 15)");
    ws.releaseConnection();
  }

  @Test
  public void permissionsNameGroupsAndAdministrators() throws Exception
  {
    JsonNode admin = json(rest(new WCCUsersRestImplementation()).getUserPermissions(params()));
    assertEquals("sysadmin", admin.get("dName").asText());
    assertEquals("Public", admin.at("/securityGroups/0/dGroupName").asText());
    assertEquals(15, admin.at("/securityGroups/0/privilege").asInt());
    assertEquals(1, admin.at("/userSecurityFlags/0/IsAdmin").asInt());

    // Called as jdoe, the groups come back in this order, with privilege 3 on Public and 0 on the
    // others.
    JsonNode user = json(rest(new WCCUsersRestImplementation(), "jdoe").getUserPermissions(params()));
    assertEquals("jdoe", user.get("dName").asText());
    assertEquals(0, user.at("/userSecurityFlags/0/IsAdmin").asInt());
    assertEquals(List.of("Public", "Secure", "Projects", "SecureBulkFile"),
      user.get("securityGroups").findValuesAsText("dGroupName"));
    assertEquals(List.of("3", "0", "0", "0"), user.get("securityGroups").findValuesAsText("privilege"));
  }
}
