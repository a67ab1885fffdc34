package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.DataResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;

/** Requests to the host this JVM boots, and waits on its job and index tables. */
class IndexerTestSupport
{
  /** Checks in the file (a new revision when docName exists); its dID. */
  static String checkin(String docName, String fileName, String content) throws Exception
  {
    return ok(HostFixture.checkin("Report", fileName, content.getBytes("ISO-8859-1"), "dDocName", docName))
      .at("/LocalData/dID").asText();
  }

  static JsonNode call(String query) throws Exception
  {
    return ok(HostFixture.json(HostFixture.get(query + "&IsJson=1")));
  }

  static JsonNode ok(JsonNode reply)
  {
    assertEquals("0", reply.at("/LocalData/StatusCode").asText(), reply.toString());
    return reply;
  }

  static DataResultSet query(String sql, String... params) throws Exception
  {
    return WorkspaceUtils.getWorkspace("system").createResultSetSQL(sql, params);
  }

  /** Waits up to the seconds for the first value of the query's first row (null: no row). */
  static void waitFor(String expected, int seconds, String sql, String... params) throws Exception
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    String value;
    do
    {
      DataResultSet rs = query(sql, params);
      value = rs.isEmpty() ? null : rs.getStringValue(0);
      if (Objects.equals(expected, value))
      {
        return;
      }
      Thread.sleep(200);
    }
    while (System.currentTimeMillis() < end);
    fail(sql + " gave " + value + ", not " + expected);
  }
}
