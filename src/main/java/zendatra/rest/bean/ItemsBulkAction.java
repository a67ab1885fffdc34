/*
 * Models a request body that carries item IDs as one string, accepted under either itemIds or
 * itemIDs.
 */
package zendatra.rest.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;

/**
 * Bean representation of the request body for bulk actions on a list of items.
 *
 */
public class ItemsBulkAction extends BulkActionBean
{

    @JsonIgnore
    public final String F_LEGACY_KEY_ITEMSIDS_KEY = "itemIds";
    
    @JsonIgnore
    public void setItemIds(String itemIds)
    {
        // Writes into the shared data map, so the value is serialized through getValues like any
        // parsed property.
        this.set(F_LEGACY_KEY_ITEMSIDS_KEY, itemIds);
    }

    @JsonIgnore
    public String getItemIds()
    {
        Object value = this.data.get(F_LEGACY_KEY_ITEMSIDS_KEY);
        String itemIds = value instanceof String ? (String) value : null;
        return StringUtils.isNullOrEmpty(itemIds) ? (String) this.data.get("itemIDs") : itemIds;
    }

    @Override
    @JsonIgnore
    public void validate() throws ServiceException
    {
        // itemIds is checked first, and itemIDs is read only when itemIds is missing or empty. For
        // example, {"itemIDs":"a,b"} passes, while {} or {"itemIds":""} with no itemIDs throws.
        Object value = this.getValue("itemIds");
        String itemIds = value instanceof String ? (String) value : null;
        if (StringUtils.isNullOrEmpty(itemIds))
        {
            value = this.getValue("itemIDs"); // the correct spelling
            itemIds = value instanceof String ? (String) value : null;

            if (StringUtils.isNullOrEmpty(itemIds))
            {
                throw new ServiceException("No IDs were specified.");
            }
        }
    }
    
    public static Object idcVersionInfo(Object v)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174211 $";
    }
}
