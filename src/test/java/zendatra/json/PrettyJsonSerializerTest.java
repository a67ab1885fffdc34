package zendatra.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.server.HostFixture;

public class PrettyJsonSerializerTest
{
  @Test
  public void pingIsIndentedOnlyWithIsPrettyJson() throws Exception
  {
    HttpResponse<byte[]> pretty = HostFixture.get("IdcService=PING_SERVER&IsJson=1&IsPrettyJson=1");
    assertTrue(new String(pretty.body(), StandardCharsets.UTF_8).contains("\n\"StatusCode\": \"0\""));
    assertEquals("application/json", pretty.headers().firstValue("Content-Type").get());
    assertEquals("0", HostFixture.json(pretty).at("/LocalData/StatusCode").asText());

    HttpResponse<byte[]> compact = HostFixture.get("IdcService=PING_SERVER&IsJson=1");
    assertFalse(new String(compact.body(), StandardCharsets.UTF_8).contains("\n"));
    assertEquals("0", HostFixture.json(compact).at("/LocalData/StatusCode").asText());

    HttpResponse<byte[]> typed = HostFixture.get("IdcService=PING_SERVER&IsPrettyJson=1&JSONContentType=text/x-json");
    assertEquals("text/x-json", typed.headers().firstValue("Content-Type").get());
  }

  /** Every row and cell of several result sets comes out, separated so that it parses as JSON. */
  @Test
  public void prettyReplyHoldsTheCompactReplysRows() throws Exception
  {
    HostFixture.checkin("Say \"hi\"\nthere", "a.txt", new byte[] { 1 }, "dDocName", "PRETTY1");
    HostFixture.checkin("Say \"hi\"\nthere", "b.txt", new byte[] { 2 }, "dDocName", "PRETTY1");

    String query = "IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=PRETTY1";
    JsonNode compact = HostFixture.json(HostFixture.get(query)).get("ResultSets");
    JsonNode pretty = HostFixture.json(HostFixture.get(query + "&IsPrettyJson=1")).get("ResultSets");
    assertEquals(2, pretty.get("REVISION_HISTORY").size());
    for (String name : new String[] { "DOC_INFO", "REVISION_HISTORY" })
    {
      JsonNode fields = compact.at("/" + name + "/fields");
      JsonNode rows = compact.at("/" + name + "/rows");
      assertEquals(rows.size(), pretty.get(name).size());
      for (int r = 0; r < rows.size(); r++)
      {
        assertEquals(fields.size(), pretty.get(name).get(r).size());
        for (int f = 0; f < fields.size(); f++)
        {
          assertEquals(rows.get(r).get(f), pretty.get(name).get(r).get(fields.get(f).get("name").asText()));
        }
      }
    }
  }
}
