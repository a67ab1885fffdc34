/*
 * Checks the display fields returned for two dpAction values. CheckinNew lists dDocTitle second
 * and ties its fourth field to the securityGroups option list, whose first option is Public.
 * Search adds an <AND> conjunction and lists date and text search fields.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class WCCPagesRestImplementationTest
{
  @Test
  public void displayFieldsWithOptionsAndForSearch() throws Exception
  {
    JsonNode checkin = json(rest(new WCCPagesRestImplementation()).getDisplayFields(params("dpAction", "CheckinNew")));
    assertEquals("dDocTitle", checkin.at("/displayFieldInfo/1/fieldName").asText());
    assertEquals("securityGroups", checkin.at("/displayFieldInfo/3/optionListKey").asText());
    assertEquals("Public", checkin.at("/securityGroups.options/0/dGroupName").asText());
    // Only the Search action adds searchConjunction to the reply.
    assertFalse(checkin.has("searchConjunction"));

    JsonNode search = json(rest(new WCCPagesRestImplementation()).getDisplayFields(params("dpAction", "Search")));
    assertEquals("<AND>", search.get("searchConjunction").asText());
    assertEquals("dInDate", search.at("/searchDateField/0/fieldName").asText());
    assertEquals("dDocTitle", search.at("/searchTextField/1/fieldName").asText());
  }
}
