/*
 * Carries one file browser request to FilesystemResource.getFilesystemInfo: the target URI, paging
 * and sort options, a query text and provider-specific parameters.
 */
package zendatra.connectorcommon.common.infos;

import java.util.Map;

/**
 * Contains information about the user's browsing request in the filesystem
 * (file  browser)
 *
 */
public class FileSystemRequestInfo {

    /** URI in the file system requested to perform action on */
    public String uri;

    /**
     * Primitive paging values default to 0 when the client omits them, while the sort and query
     * strings stay null.
     */
    public int itemStartRow;

    public int itemCount;

    public String itemsSortField;

    public String itemsSortOrder;

    public String queryText;

    /** Service specific attributes */
    public Map<String, String> additionalRequestParameter;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
