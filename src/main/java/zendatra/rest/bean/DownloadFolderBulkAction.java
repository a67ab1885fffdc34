/*
 * Models the download-folder request body. validate accepts it only when the parent key holds a
 * non-empty string.
 */
package zendatra.rest.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;

/**
 * Bean representation of the request body for the Download Folder bulk action.
 *
 */
public class DownloadFolderBulkAction extends BulkActionBean
{
    @JsonIgnore
    public static final String F_PARENT_KEY = "parent";

    @JsonIgnore
    public String getParent()
    {
        Object parent = this.getValue(F_PARENT_KEY);
        // Non-string values yield null, so {"parent": 5} fails validate exactly like a missing
        // key.
        return (parent instanceof String) ? (String) parent : null;
    }

    @Override
    @JsonIgnore
    public void validate() throws ServiceException
    {
        String parent = this.getParent();
        // An empty string is rejected as well as null.
        if (StringUtils.isNullOrEmpty(parent))
        {
            throw new ServiceException("The 'parent' parameter is required.");
        }
    }
    
    public static Object idcVersionInfo(Object v)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175220 $";
    }
}
