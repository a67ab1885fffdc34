/*
 * Tests the EXPORT_SEARCH_RESULTS service over HTTP on a host booted with an extra user, bob.
 * Documents are checked in through HostFixture, found by a title substring and exported. Each CSV
 * is split on newlines and checked line by line. The tests cover the default columns and quoting,
 * a column setting with spaces after its commas, refusal of a non-CSV format, and bob exporting
 * only what his search returns.
 */
package zendatra.search.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

public class ExportSearchResultsTest
{
  @BeforeAll
  public static void addUser()
  {
    HostFixture.configure("Users=sysadmin:idc,bob:pw");
  }

  @Test
  public void exportsTheHitsOfASearchAsCsv() throws Exception
  {
    for (String title : new String[] { "Export one", "Export, two" })
    {
      HostFixture.checkin(title, "e.txt", title.getBytes(StandardCharsets.UTF_8));
    }
    // The URL-encoded QueryText reads dDocTitle <substring> `Export`. The format value is appended
    // per request.
    String query = "IdcService=EXPORT_SEARCH_RESULTS&SortField=dDocTitle&SortOrder=Asc"
      + "&QueryText=dDocTitle+%3Csubstring%3E+%60Export%60&exportFormat=";
    HttpResponse<byte[]> csv = HostFixture.get(query + "csv");
    assertTrue(csv.headers().firstValue("Content-Disposition").get().contains("SearchResultsExport.csv"));
    String[] lines = new String(csv.body(), StandardCharsets.UTF_8).split("\n");
    // One header line plus one line per hit gives 3.
    assertEquals(3, lines.length);
    assertTrue(lines[0].startsWith("Content ID,Title,Type,Security Group,Author,Release Date,"), lines[0]);
    assertTrue(lines[1].matches("ZD\\d+,Export one,Document,Public,sysadmin,[^,]+,http://127\\.0\\.0\\.1:\\d+/idc"
      + "\\?IdcService=DOC_INFO&dID=\\d+&dDocName=ZD\\d+"), lines[1]);
    // The title containing a comma is written in double quotes, so it stays one field.
    assertTrue(lines[2].contains(",\"Export, two\","), lines[2]);
    // The host holds no DocMetaDefinition rows after the export.
    assertEquals(0, HostFixture.json(HostFixture.get("IdcService=GET_DOC_METADATA_INFO&IsJson=1"))
      .at("/ResultSets/DocMetaDefinition/rows").size());

    // Asking for xml gets a reply naming csInvalidExportFormat.
    String refused = new String(HostFixture.get(query + "xml&IsJson=1").body(), StandardCharsets.UTF_8);
    assertTrue(refused.contains("csInvalidExportFormat"), refused);
  }

  @Test
  public void columnsListedWithSpacesAfterTheCommasAreExported() throws Exception
  {
    HostFixture.checkin("Spaced columns", "c.txt", new byte[] { 'c' });
    // The environment value is saved here and put back in the finally block, so later tests see
    // the original column list.
    String columns = SharedObjects.getEnvironmentValue("ExportSearchResultsColumns");
    SharedObjects.putEnvironmentValue("ExportSearchResultsColumns", "dDocName, dDocTitle");
    try
    {
      String csv = new String(HostFixture.get("IdcService=EXPORT_SEARCH_RESULTS&exportFormat=csv"
        + "&QueryText=dDocTitle+%3Csubstring%3E+%60Spaced%60").body(), StandardCharsets.UTF_8);
      // With the two columns set, each line holds Content ID, Title and one URL column.
      assertTrue(csv.matches("Content ID,Title,[^,\n]+\nZD\\d+,Spaced columns,http[^,\n]+\n"), csv);
    }
    finally
    {
      SharedObjects.putEnvironmentValue("ExportSearchResultsColumns", columns);
    }
  }

  @Test
  public void bobFindsAndExportsOnlyWhatHeMayRead() throws Exception
  {
    HostFixture.checkin("Open plan", "o.txt", new byte[] { 'o' });
    HostFixture.checkin("Secret plan", "s.txt", new byte[] { 's' }, "dSecurityGroup", "Secure");
    String query = "&QueryText=dDocTitle+%3Csubstring%3E+%60plan%60";
    // bob's search finds one hit, which leaves out the Secure document. His CSV holds a header and
    // one row, for that document.
    assertEquals("1", HostFixture.local(HostFixture.getAs("bob:pw", "IdcService=GET_SEARCH_RESULTS&IsJson=1" + query),
      "TotalRows"));
    String csv = new String(HostFixture.getAs("bob:pw", "IdcService=EXPORT_SEARCH_RESULTS&exportFormat=csv" + query).body(),
      StandardCharsets.UTF_8);
    assertEquals(2, csv.split("\n").length, csv);
    assertTrue(csv.contains(",Open plan,"), csv);
  }
}
