/*
 * The formats search results can be exported in; the value names the download's extension and
 * content type ("SearchResultsExport.csv", "application/csv").
 */
package zendatra.search.export.exportsearchresults.beans;

public enum ExportFormat {
    CSV("csv");

    private final String value;

    ExportFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
