/*
 * Writes a search result set to a CSV file and provides the request helpers that validate the
 * format and reserve the output path. writeResultSetToCSVFile calls buildColumnsList, which takes
 * the configured ExportSearchResultsColumns names, finds each caption in DocMetaDefinition merged
 * with StandardDisplayFields, and appends a document-info link column. It writes the localized
 * captions as the header row. For each record, getValue formats every cell by turning dates into
 * the binder's format, booleans and "ww" keys into localized text, and docInfo into a DOC_INFO
 * URL, and escapeValue quotes it. Each row ends with "\n".
 */
package zendatra.search.export.exportsearchresults.util;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.search.export.exportsearchresults.beans.ExportFormat;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ExportSearchResultsUtils
{
    /**
     * Carries the name, type and index copied from a FieldInfo together with the caption key and
     * its localized text, so the header row and the cell formatting share one lookup.
     */
    public static class ExportFieldInfo extends FieldInfo {
        /**
         * The metadata field caption
         */
        String m_caption;
        /**
         * The localized text represented by the metadata caption
         */
        String m_displayText;
    }

    /**
     * Write the contents of the given ResultSet to the given CSV file.
     */
    public static void writeResultSetToCSVFile(ResultSet rset, String filePath, Service service) throws IOException, ServiceException
    {
        // The outer try only rewraps ServiceExceptions from the column and value helpers;
        // IOExceptions from the writer pass through unchanged, and the inner try-with-resources
        // closes the file on both paths.
        try 
        {
            // Create the writer used to write the CSV file (AutoClosable)
            try (final FileWriter fw = new FileWriter(filePath)) {
                // Get the PageMerger from the Service
                PageMerger pageMerger = service.getPageMerger();                
                // The CGI path is evaluated once per export and reused for every row's docInfo
                // link.
                String HttpBrowserFullCgiPath = pageMerger.evaluateScript("<$HttpBrowserFullCgiPath$>");

                // Build the column list based on the contents from the ExportSearchResultsColumns
                List<ExportFieldInfo> columns = buildColumnsList(rset,service);
                // Get the size of the column list
                int columnCount = columns.size();

                // Write out the column headers (get the metadata fields from the defined list)
                for (int i = 0; i < columnCount; i++) {
                    // Headers use the localized display text rather than the field name; the
                    // docInfo header is always last because buildColumnsList appends it after the
                    // configured fields.
                    fw.append(columns.get(i).m_displayText != null ? escapeValue(columns.get(i).m_displayText) : "");

                    // If we are not at the last element, append a separator to separate the column names
                    if (i < (columnCount - 1)) fw.append(",");
                }
                // Append a newline to mark the end of the header row
                fw.append("\n");

                // Iterate over the ResultSet records, and write their values out
                for (rset.first(); rset.isRowPresent(); rset.next()) {
                    // Get the current row from the ResultSet as a Properties object
                    Properties row = ResultSetUtils.getCurrentRowProps(rset);

                    // Iterate over the metadata fields defined in the metadata field list
                    for (int i = 0; i < columnCount; i++) {
                        // Get the value based on the metadata field and the current row
                        String value = getValue(row,columns.get(i),rset,pageMerger,HttpBrowserFullCgiPath,service);
                        // Escape the value and write it out, if not null
                        fw.append(value != null ? escapeValue(value) : "");

                        // If we are not at the last element, append a separator to separate the values
                        if (i < (columnCount - 1)) fw.append(",");
                    }
                    // Append a newline to mark the end of the current row
                    fw.append("\n");
                }
                // Pushes buffered text to the file before the try-with-resources closes the
                // writer.
                fw.flush();
            }
        }
        catch (ServiceException e)
        {
            // The original exception becomes the cause of a new one carrying the
            // csUnableToWriteSearchResultsToCSVFile message key.
            throw new ServiceException("csUnableToWriteSearchResultsToCSVFile", e);
        }
    }

    /**
     * Get the proper value based on the metadata field values and the Properties for the current result row.
     */
    private static String getValue(Properties row, ExportFieldInfo fi, ResultSet rset, PageMerger pageMerger, String HttpBrowserFullCgiPath, Service service) throws IOException, ServiceException
    {
        // The result may be null when the row has no such property, in which case the caller
        // writes an empty cell.
        String value;
        // Special handling of the DocInfo link needs to get it's value from the Properties by using the dID and dDocName values from the current row
        if ("docInfo".equals(fi.m_name) ) {
            // For example, with dID 42 and dDocName "A B" the cell becomes "<cgi
            // path>?IdcService=DOC_INFO&dID=42&dDocName=A%20B". A missing property is encoded as
            // the text "null" through String.valueOf.
            value = HttpBrowserFullCgiPath + "?IdcService=DOC_INFO&dID=" + urlEncode(row.getProperty("dID")) + "&dDocName=" + urlEncode(row.getProperty("dDocName"));
        } else {
            // Get the value from the current row Properties
            value = row.getProperty(fi.m_name);
            // Get the column type, as it needs special handling (5 is the date type)
            if (fi.m_type == 5 && !value.isEmpty()) {
                // Map the date to the system date format
                try {
                    // The text is parsed with the result set's own date format and reformatted
                    // with the binder's m_blDateFormat, so the export follows the request's date
                    // display.
                    value = service.getBinder().m_blDateFormat.format(rset.getDateFormat().parseDate(value), null, 0 );
                } catch (Exception e) {
                    // Any parse or format failure becomes a ServiceException, which
                    // writeResultSetToCSVFile wraps again.
                    throw new ServiceException(e);
                }
            } else {
                // Handle BOOLEAN types (type 1)
                if (fi.m_type == 1) {
                    // Convert the value to a Yes/No then use it's value key from LocaleResources as it's value
                    value = StringUtils.convertToBool(value,false) ? "wwYes" : "wwNo";
                }
                // Handle localization based on the value key
                if (value != null && value.indexOf("ww") == 0) {
                    // Every value that starts with "ww" is treated as a locale key, both the
                    // "wwYes" and "wwNo" produced above and any stored value that happens to begin
                    // that way.
                    value = LocaleResources.getString(value,service);
                }
            }
        }
        return value;
    }

    /**
     * URL encode the given value for use as a query parameter value.
     */
    private static String urlEncode(String value) throws IOException
    {
        // URLEncoder writes spaces as "+" and a literal plus as "%2B", so the replace touches only
        // spaces; for example, "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    /**
     * Build a List of ExportFieldInfo objects from the field list and properties of the result set.
     */
    private static List<ExportFieldInfo> buildColumnsList(ResultSet rset, Service service) throws ServiceException
    {
        // A DataException from building the info list or from the merge is rethrown as a
        // ServiceException.
        try {
            // Get the configured column list defined in the environment
            FieldInfo[] fieldInfoList = ResultSetUtils.createInfoList(rset,getColumnList().toArray(new String[0]),false);
            // Get a copy of the table for looking up the metadata field caption definitions
            DataResultSet metaDataDefinitionResultSet = new DataResultSet();
            metaDataDefinitionResultSet.copy(SharedObjects.getTable("DocMetaDefinition"));
            // Get the resultset with the standard display fields
            DataResultSet stdDisplayFieldsResultSet = SharedObjects.getTable("StandardDisplayFields");
            // Merge the standard display fields into the metadata definition result set
            metaDataDefinitionResultSet.merge("dName",stdDisplayFieldsResultSet,false);
            // Create a list of the ExportFieldInfo objects
            List<ExportFieldInfo> exportFieldInfoList = new ArrayList<>();
            // Run through each of the fieldInfos and generate the ExportFieldInfo objects
            for (FieldInfo fieldInfo : fieldInfoList) {
                // Create the ExportFieldInfo object and set the proper values
                ExportFieldInfo exportFieldInfo = new ExportFieldInfo();
                // The field name serves as both caption and display text when the field has no
                // entry in the definition table.
                String caption = fieldInfo.m_name;
                String displayText = fieldInfo.m_name;
                // Lookup the caption in the metadata definition result set
                Vector row = metaDataDefinitionResultSet.findRow(0,fieldInfo.m_name);
                // On a match, the caption is read by name from the definition table's current row;
                // an empty caption falls back to localizing the field name itself.
                if (row != null) {
                    // Set the caption (from the Caption property in the row)
                    caption = metaDataDefinitionResultSet.getStringValueByName("dCaption");
                    // Set the display text, which is LocaleResources values for the caption, or the field name if it's null or empty
                    displayText = !StringUtils.isNullOrEmpty(caption) ? LocaleResources.getString(caption,service) : LocaleResources.getString(fieldInfo.m_name,service);
                }
                // Initialize the values on the ExportFieldInfo object for the current field
                exportFieldInfo.m_name = fieldInfo.m_name;
                // The type copied here decides how getValue formats the cell, and the name is the
                // key used to read the row properties.
                exportFieldInfo.m_type = fieldInfo.m_type;
                exportFieldInfo.m_index = fieldInfo.m_index;
                exportFieldInfo.m_caption = caption;
                exportFieldInfo.m_displayText = displayText;

                // Add the ExportFieldInfo to the list
                exportFieldInfoList.add(exportFieldInfo);
            }
            // Create a special ExportFieldInfo for the DocInfo column (type 6 is string)
            ExportFieldInfo exportFieldInfo = new ExportFieldInfo();
            // docInfo is not a result set column; getValue recognizes this name and builds the
            // link from dID and dDocName, so m_index keeps its default.
            exportFieldInfo.m_name = "docInfo";
            exportFieldInfo.m_type = 6;
            exportFieldInfo.m_caption = "wwDocInfoTitle";
            exportFieldInfo.m_displayText = LocaleResources.getString("wwDocInfoTitle",service);

            // Because it is appended after the loop, the link column is always the final CSV
            // column whatever the configuration lists.
            exportFieldInfoList.add(exportFieldInfo);

            return exportFieldInfoList;
        }
        catch (DataException e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Get the list of columns defined in the ExportSearchResultsColumns configuration property.
     */
    private static List<String> getColumnList()
    {
        // The names are split on commas with any surrounding whitespace removed, so "dDocName,
        // dDocTitle" yields "dDocTitle" without a leading space.
        return Arrays.asList(SharedObjects.getEnvironmentValue("ExportSearchResultsColumns").split("\\s*,\\s*"));
    }

    /**
     * Escape the provided value, so that it can be outputted to CSV correctly.
     */
    private static String escapeValue(String value)
    {
        // If the value contains a comma, quote, or newline, it must be surrounded in quotes
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // If the value has quotes, they need to be escaped by doubling them up
            value = value.replace("\"","\"\"");
            // Surround the value in quotes
            value = "\"" + value + "\"";
        }
        // For example, say "hi", x is written as "say ""hi"", x"; values without a comma, quote or
        // newline are left unchanged.
        return value;
    }

    /**
     * Get the path to a temporary file for the current service.
     */
    public static String getTemporaryFile(DataBinder binder,String extension)
    {
        // The binder's file counter makes each call's name distinct; for example, counter 17 with
        // extension "csv" gives "17.csv".
        String tempFileName = "" + DataBinder.getNextFileCounter();
        // If we have an extension, add the extension onto the filename
        if (extension != null && !extension.isEmpty()) {
            tempFileName += "." + extension;
        }
        // The temporary directory string is joined directly to the name with no separator added.
        String tempFilePath = DataBinder.getTemporaryDirectory() + tempFileName;

        // Set to cleanup the temporary file at the end of the service
        binder.addTempFile(tempFilePath);

        // The path is returned before anything is written; the binder deletes it at the end of the
        // service whether or not it was used.
        return tempFilePath;
    }

    /**
     * Determine valid export format given in the request.
     */
    public static ExportFormat getExportFormat(DataBinder binder)
    {
        String exportFormat = binder.getLocal("exportFormat");
        // Only an exact, case-sensitive match with ExportFormat.CSV's value is accepted; "CSV" or
        // a value with surrounding spaces returns null.
        if (!StringUtils.isNullOrEmpty(exportFormat) && exportFormat.equals(ExportFormat.CSV.getValue())) {
            return ExportFormat.CSV;
        }
        return null;
    }

    /**
     * Returns a fixed string and ignores the flags argument.
     */
    public static Object idcVersionInfo(Object flags)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174454 $";
    }
}
