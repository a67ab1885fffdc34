/*
 * Copies the contents of a DataBinder into a GenericBean. Every local data value becomes a string
 * entry, and every result set becomes a list with one bean per row. convert stores the binder in a
 * static field and then runs toBean on a fresh instance, so each call gets its own output bean.
 * toBean reads the binder only from that static field, so convert must set it before toBean runs.
 */
package zendatra.rest.utils;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.beans.GenericBean;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Converts DataBinders into {@link zendatra.rest.beans.GenericBean} objects
 * so that outputs can be formatted using one response class.
 */
@SuppressWarnings({"nls", "synthetic-access"})
public class ConvertBinderToGenericBean {
	
	/**
	 * Binder that we'll get data from
	 */
	private static DataBinder m_binder;
	
	/**
	 * Bean that we'll load values into from the binder
	 */
	private GenericBean responseBean = new GenericBean();

	/**
	 * Convert binder data to a {@link GenericBean}
	 * @param binder source data binder
	 * @return A {@link GenericBean} containing info from the binder
	 */
	public static synchronized GenericBean convert(DataBinder binder) {
		m_binder = binder;
		ConvertBinderToGenericBean converter = new ConvertBinderToGenericBean();
		return converter.toBean();
	}

	/**
	 * Load the values stored in the binder into the response bean
	 * @return A {@link GenericBean} containing info from the binder
	 */
	private GenericBean toBean() {
		Properties localData = m_binder.getLocalData();

		// Loop through all localData fields and update the output bean
		Set<Object> s = localData.keySet();
		for (Object key : s) {
			
			// Local keys ending in ':path' are left out of the output; for example
			// 'primaryFile:path' is skipped while 'primaryFile' is kept.
			if (((String) key).endsWith(":path")) {
				continue;
			}
			
			String value =localData.getProperty((String) key);
			responseBean.set((String) key, value);
		}
		
		// Loop through all ResultSets and add those to the output bean
		for (Object key : m_binder.getResultSets().keySet()){
			// The cast assumes every result set is a DataResultSet. A null or empty set, or one
			// whose rows yield no values, produces a null entry under its name instead of an empty
			// list.
			DataResultSet drs = (DataResultSet) m_binder.getResultSet((String) key);
			responseBean.set((String) key, convertResultSetToBeanList(drs));
		}
		return responseBean;
	}
	
	/**
	 * Convert {@link DataResultSet} values into an {@link ArrayList} and
	 * return it if not empty
	 * @param rs The ResultSet containing values to convert
	 * @return An ArrayList containing the values, or null if empty
	 */
	private ArrayList<GenericBean> convertResultSetToBeanList(DataResultSet rs) {
		
		// Check for correct data
		if (rs == null || rs.isEmpty()){
			return null;
		}
		
		// Prepare list we'll output
		ArrayList<GenericBean> genericArray = new ArrayList<GenericBean>(rs.getNumRows());
		
		// Load values from results into list
		for (rs.first(); rs.isRowPresent(); rs.next()){
			GenericBean bean = new GenericBean();
			Map<String, String> row = RestImplementationUtils.createCurrentRowMap(rs);
			for (String key : row.keySet()){
				// Null column names are skipped so that no entry is keyed by null.
				if (key == null){continue;}
				String val = row.get(key);
				bean.set(key, val);
			}
			// Rows that yield no values are dropped, so the list can hold fewer beans than rs has
			// rows; for example, three rows of which one is empty give a list of two.
			if (!bean.getValues().isEmpty()){
				genericArray.add(bean);
			}
		}
		if (!genericArray.isEmpty()){
			return genericArray;
		}
		else {return null;}
	}

    /**
     * Returns the release info and revision of this file.
     * @param param
     * @return a string representation of the release info and revision
     */
    public static Object idcVersionInfo(Object param) {
        return "releaseInfo=dev," +
               "releaseRevision=$Rev: 175140 $";
    }

}
