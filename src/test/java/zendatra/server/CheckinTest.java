package zendatra.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class CheckinTest
{
  @Test
  public void checkedInItemReadsBackAndTakesRevisions() throws Exception
  {
    byte[] first = "first revision".getBytes(StandardCharsets.UTF_8);
    JsonNode reply = HostFixture.json(HostFixture.postMultipart(Map.of("IdcService", "CHECKIN_UNIVERSAL",
      "dDocTitle", "Quarterly report", "dDocType", "Document", "dSecurityGroup", "Public", "IsJson", "1"),
      "report.txt", first));
    assertEquals("0", reply.at("/LocalData/StatusCode").asText());
    String name = reply.at("/LocalData/dDocName").asText();

    JsonNode info = HostFixture.json(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJson=1&dDocName=" + name))
      .at("/ResultSets/DOC_INFO");
    assertEquals("Quarterly report", value(info, "dDocTitle"));
    assertEquals("report.txt", value(info, "dOriginalName"));
    assertEquals("1", value(info, "dRevisionID"));
    assertArrayEquals(first, HostFixture.get("IdcService=GET_FILE&dDocName=" + name).body());

    byte[] second = "second revision".getBytes(StandardCharsets.UTF_8);
    reply = HostFixture.json(HostFixture.postMultipart(Map.of("IdcService", "CHECKIN_UNIVERSAL", "dDocName", name,
      "dDocTitle", "Quarterly report", "dDocType", "Document", "dSecurityGroup", "Public", "IsJson", "1"),
      "report.txt", second));
    assertEquals("2", reply.at("/LocalData/dRevisionID").asText());
    assertArrayEquals(second, HostFixture.get("IdcService=GET_FILE&dDocName=" + name).body());

    reply = HostFixture.json(HostFixture.postMultipart(Map.of("IdcService", "CHECKIN_UNIVERSAL",
      "dDocType", "Document", "dSecurityGroup", "Public", "IsJson", "1"), "untitled.txt", first));
    assertEquals("-1", reply.at("/LocalData/StatusCode").asText());
    assertTrue(reply.at("/LocalData/StatusMessage").asText().contains("dDocTitle"));
  }

  /** The value of the field in the first row of a result set in the native JSON form. */
  private static String value(JsonNode resultSet, String field)
  {
    JsonNode fields = resultSet.get("fields");
    for (int i = 0; i < fields.size(); i++)
    {
      if (fields.get(i).get("name").asText().equals(field))
      {
        return resultSet.at("/rows/0/" + i).asText();
      }
    }
    return null;
  }
}
