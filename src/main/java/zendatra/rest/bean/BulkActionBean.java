/*
 * Holds a bulk request body as an insertion-ordered map of arbitrary JSON properties. Jackson
 * routes every incoming property through set into data, and getValues writes them back out.
 * Subclasses read entries by key and implement validate to reject incomplete bodies.
 */
package zendatra.rest.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import zendatra.common.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bean representation of the request body.
 *
 */
public abstract class BulkActionBean
{

    @JsonIgnore
    protected Map<String, Object> data;

    public BulkActionBean()
    {
        // LinkedHashMap keeps keys in parse order, so serialized output and toString list them as
        // they arrived.
        this.data = new LinkedHashMap<String, Object>();
    }

    @JsonAnySetter
    public void set(String key, Object value)
    {
        // A repeated key overwrites the earlier value; the last one in the body wins.
        this.data.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getValues()
    {
        return this.data;
    }

    @JsonIgnore
    public abstract void validate() throws ServiceException ;

    @JsonIgnore
    public Object getValue(String key)
    {
        Object ret = this.data.get(key);
        if (ret != null)
        {
            return ret;
        }
        return null;
    }
    
    @JsonIgnore
    public boolean isEmpty()
    {
        return this.data.isEmpty();
    }

    @JsonIgnore
    @Override
    public String toString()
    {
        return "bulk request keys: " + this.data.toString();
    }
    
    public static Object idcVersionInfo(Object v)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174211 $";
    }
}
