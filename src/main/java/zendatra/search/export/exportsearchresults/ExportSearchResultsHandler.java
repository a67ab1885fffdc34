/*
 * Runs two service actions on the request's DataBinder. exportSearchResults turns the
 * "SearchResults" result set into a temporary CSV file and tells the FileService to stream it back
 * as a download. setExportSearchResultsResultCount copies the MaxResults environment value into
 * the local ResultCount entry.
 */
package zendatra.search.export.exportsearchresults;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.ResultSet;
import zendatra.search.export.exportsearchresults.beans.ExportFormat;
import zendatra.search.export.exportsearchresults.util.ExportSearchResultsUtils;
import zendatra.server.FileService;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;

import java.io.IOException;

public class ExportSearchResultsHandler extends ServiceHandler
{
    /**
     * Export Search Results
     */
    @IdcServiceAction
    public void exportSearchResults() throws IOException, ServiceException
    {
        // Get the export format from the service request
        ExportFormat exportFormat = ExportSearchResultsUtils.getExportFormat(m_binder);
        // A null format means the request's exportFormat value was not the CSV value, which ends
        // the action with the error below.
        if (exportFormat != null) {
            // Get a temporary file to write the exported search results to
            String outputFilePath = ExportSearchResultsUtils.getTemporaryFile(m_binder,exportFormat.getValue());
            // Get the SearchResults ResultSet
            ResultSet rset = m_binder.getResultSet("SearchResults");
            // The temporary path is already reserved and registered for cleanup before the row
            // check, so a failing request leaves nothing behind.
            if (rset != null && !rset.isEmpty()) {
                // Determine how to write out the ResultSet based on the export format
                if (exportFormat.equals(ExportFormat.CSV)) {
                    // getExportFormat returns only CSV or null, so this branch always runs
                    // whenever it is reached.
                    ExportSearchResultsUtils.writeResultSetToCSVFile(rset,outputFilePath,m_service);
                }
                // Ensure the FileService is available
                if (m_service instanceof FileService) {
                    // Set the properties on the FileService for streaming back the file
                    FileService fileService = (FileService)m_service;
                    // These settings apply only when the service is a FileService; any other
                    // service type gets the file written but not sent.
                    fileService.setConditionVar("SuppressCacheControlHeader",true);
                    fileService.setSendFile(true);
                    fileService.setFile(outputFilePath);
                    // If getValue() returns "csv", the download is named "SearchResultsExport.csv"
                    // with content type "application/csv".
                    fileService.setDownloadName("SearchResultsExport." + exportFormat.getValue());
                    fileService.setDownloadFormat("application/" + exportFormat.getValue());
                }
            } else {
                // A missing or empty result set fails the request instead of producing a file with
                // only a header row.
                throw new ServiceException(-97, LocaleUtils.encodeMessage("csNoSearchResults", null));
            }
        } else {
            throw new ServiceException(-97, LocaleUtils.encodeMessage("csInvalidExportFormat", null));
        }
    }

    /**
     * Set ResultCount to the value of MaxResults as defined in the Environment
     */
    @IdcServiceAction
    public void setExportSearchResultsResultCount() throws IOException, ServiceException
    {
        // Get the value of MaxResults from the Environment (with fallback to 200)
        int maxResults = NumberUtils.parseInteger(m_binder.getEnvironmentValue("MaxResults"), 200);
        // Set the value onto the ResultCount property in the DataBinder
        m_binder.putLocal("ResultCount", Integer.toString(maxResults));
    }

    /**
     * Returns a fixed string and ignores the flags argument.
     */
    public static Object idcVersionInfo(Object flags)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174496 $";
    }
}
