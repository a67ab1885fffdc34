/*
 * Checks in a document with a two-line title on the test host, fetches the DOC_INFO_BY_NAME reply
 * in its raw HDA form and parses it with ClientDataBinder. The test then checks the status code,
 * the title read back across its line break and that the revision history has one row.
 */
package com.zaltatro.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import zendatra.data.FieldInfo;
import zendatra.server.HostFixture;

public class ClientDataBinderTest
{
  @Test
  public void parsesTheHostsHdaReply() throws Exception
  {
    String name = HostFixture.local(HostFixture.checkin("Line one\nline two", "a.txt",
      "text".getBytes(StandardCharsets.UTF_8)), "dDocName");
    String hda = new String(HostFixture.get("IdcService=DOC_INFO_BY_NAME&IsJava=1&dDocName=" + name).body(),
      StandardCharsets.UTF_8);

    ClientDataBinder binder = new ClientDataBinder();
    binder.receive(new BufferedReader(new StringReader(hda)), false);
    assertEquals("0", binder.getLocal("StatusCode"));
    ClientResultSet info = binder.getNamedResultSet("DOC_INFO");
    assertTrue(info.first());
    FieldInfo title = new FieldInfo();
    assertTrue(info.getFieldInfo("dDocTitle", title));
    // The line break inside the title must come back intact through the HDA form.
    assertEquals("Line one\nline two", info.getStringValue(title.m_index));
    assertEquals(1, binder.getNamedResultSet("REVISION_HISTORY").getAllValues().size());
  }
}
