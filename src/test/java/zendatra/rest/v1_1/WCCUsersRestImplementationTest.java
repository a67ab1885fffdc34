package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.server.HostFixture;

public class WCCUsersRestImplementationTest
{
  @BeforeAll
  public static void addUser()
  {
    HostFixture.configure("Users=sysadmin:idc,jdoe:secret");
  }

  @Test
  public void permissionsNameGroupsAndAdministrators() throws Exception
  {
    JsonNode admin = json(rest(new WCCUsersRestImplementation()).getUserPermissions(params()));
    assertEquals("sysadmin", admin.get("dName").asText());
    assertEquals("Public", admin.at("/securityGroups/0/dGroupName").asText());
    assertEquals(15, admin.at("/securityGroups/0/privilege").asInt());
    assertEquals(1, admin.at("/userSecurityFlags/0/IsAdmin").asInt());

    JsonNode user = json(rest(new WCCUsersRestImplementation(), "jdoe").getUserPermissions(params()));
    assertEquals("jdoe", user.get("dName").asText());
    assertEquals(0, user.at("/userSecurityFlags/0/IsAdmin").asInt());
  }
}
