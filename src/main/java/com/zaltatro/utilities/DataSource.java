/*
 * Describes one service query: a service name, a data source name, an optional cache name, an
 * ordered field list and an ordered parameter list. The constructors pass comma-separated field
 * and parameter strings to init, which splits them into FieldInfo entries and records where the
 * result and index fields sit in the field list. Callers then fill parameter values through
 * setParam. Both equals and hashCode depend on the data source name, the parameter names and
 * values, and the index field position, so setting a parameter changes both.
 */
package com.zaltatro.utilities;

import java.util.Vector;

public class DataSource {
    /*
     *  Class DataSource
     *
     *  This class encapsulates the specific data unique to a given data
     *  source, mostly the parameters required for service call and the
     *  service and data source names.
     */

    // Specific data and functions:

    // Service Name.
    protected String m_serviceName;

    // Name of the data source.
    protected String m_dataSource;

    // Name used for cache lookups.
    protected String m_cacheName;

    // Extra text for the data source's WHERE clause.
    protected String m_extraWhereClause;

    // All of the fields we care about.
	protected Vector m_fields;

    // All of the parameters to the query.
    protected Vector m_params;

    // The field to use as the "display text".
    protected String m_resultFieldName = null;
	/**
	 * Position of m_resultFieldName in m_fields; stays -1 when init finds no field with that name.
	 */
	protected int m_resultField = -1;

    // The field to use as the internal index (primary key).
    protected String m_indexFieldName = null;
	/**
	 * Position of m_indexFieldName in m_fields, or -1 when no listed field matches; it enters both
	 * equals and hashCode.
	 */
	protected int m_indexField = -1;

	public String m_first = null;
	public String m_last = null;
    public long m_counter = 0; 

    public String m_subject = null;

    // Copy constructor.
    public DataSource( DataSource s )
    {
        m_serviceName = s.m_serviceName;
        m_dataSource = s.m_dataSource;
        m_cacheName = s.m_cacheName;

        m_resultFieldName = s.m_resultFieldName;
        m_indexFieldName = s.m_indexFieldName;
        
        // Each FieldInfo is rebuilt with new name and value strings, so setParam on the copy
        // leaves the source's parameter values untouched.
        m_fields = new Vector();
        for(int i = 0; i < s.m_fields.size(); ++i)
        {
          FieldInfo f = (FieldInfo)s.m_fields.elementAt(i);
          String name = f.getName();
          String value = f.getValue();
            name = name == null ? null : new String(name);
            value = value == null ? null : new String(value);
            m_fields.addElement(new FieldInfo(name, value));
        }
   
        m_params = new Vector();
        for(int i = 0; i < s.m_params.size(); ++i)
        {
          FieldInfo f = (FieldInfo)s.m_params.elementAt(i);
          String name = f.getName();
          String value = f.getValue();
            name = name == null ? null : new String(name);
            value = value == null ? null : new String(value);
            m_params.addElement(new FieldInfo(name, value));
        }

        // Positions are copied rather than recomputed, so values set through setResultFieldIndex
        // or setIndexFieldIndex carry over.
        m_resultField = s.m_resultField;
        m_indexField = s.m_indexField;
    }

	public DataSource(String serviceName, 
                      String dataSource,
                      String paramList, 
                      String fieldList,
                      String resultField,
                      String indexField, 
                      String cacheName)
    {
        init(serviceName, dataSource, paramList, fieldList, 
             resultField, indexField, cacheName);
    }

    public DataSource(String serviceName, 
                      String dataSource,
                      String paramList, 
                      String fieldList,
                      String resultField,
                      String indexField)
    {
        init(serviceName, dataSource, paramList, fieldList, 
             resultField, indexField, null);
    }

    // Handles all of the initialization.  Comma-separated string lists
    // are the norm for constructing this stuff.
	public void init(String serviceName, 
                     String dataSource,
                     String paramList, 
                     String fieldList,
                     String resultField,
                     String indexField,
                     String cacheName)
	{
        m_serviceName = serviceName;
        m_dataSource = dataSource;
        m_cacheName = cacheName;

        m_resultFieldName = resultField;
        m_indexFieldName = indexField;

		String tmp;
        m_fields = new Vector();
        // A trailing comma is added so the loop below also takes the last entry: "a,b" becomes
        // "a,b," and yields a then b. An empty list gets no comma and yields no fields; a null
        // list throws.
        int i = fieldList.length();
        if(i > 0 && fieldList.charAt(i - 1) != ',')
            fieldList += ',';
        i = 0;

        // Separate comma-separated field lists.
        int count = 0;
        // The test is > 0, not >= 0, so parsing ends at the first empty entry: "a,,b" yields only
        // a, and a list starting with a comma yields nothing. Entries are not trimmed, so "a, b"
        // yields " b".
        while((i = fieldList.indexOf(',')) > 0)
        {
            tmp = fieldList.substring(0, i);
            fieldList = fieldList.substring(i + 1);
            m_fields.addElement(new FieldInfo(tmp));
            // Matching is exact and case-sensitive; with duplicate names the last occurrence wins,
            // and with no match the position keeps its earlier value (-1 on a fresh object).
            if(tmp.equals(resultField))
    			m_resultField = count;
            if(tmp.equals(indexField))
    			m_indexField = count;
            ++count;
        }
        m_params = new Vector();
        i = paramList.length();
        if(i > 0 && paramList.charAt(i - 1) != ',')
            paramList += ',';
        count = 0;
        i = 0;
        // Parameters are split by the same rules as fields and start with null values until
        // setParam fills them.
        while((i = paramList.indexOf(',')) > 0)
        {
            tmp = paramList.substring(0, i);
            paramList = paramList.substring(i + 1);
            m_params.addElement(new FieldInfo(tmp));
        }
	}

    // Utility to obtain a single field from the list.
    protected FieldInfo get(Vector v, String name)
    {
        // Linear scan by exact name; the first match wins, and null means no entry has that name.
        for(int i = 0; i < v.size(); ++i)
        {
            FieldInfo f = (FieldInfo)v.elementAt(i);
            if(f.getName().equals(name))
                return f;
        }
        return null;
    }
   
    // Just get all the fields.
	public Vector getFields()
    {
        // The live vector is returned, so a caller's edits change this source and its equality.
        return m_fields;
    }

    // Just get a specific field.
	public FieldInfo getField(String name)
    {
        return get(m_fields, name);
    }

    // Just get all the parameters.
	public Vector getParams()
    {
        // The live vector is returned; adding, removing or changing entries changes equals and
        // hashCode.
        return m_params;
    }

    // Just get a specific parameter.
	public FieldInfo getParam(String name)
    {
        return get(m_params, name);
    }

    public void setParam(String name, String value)
    {
        // The value is set on the stored FieldInfo in place; an unknown name only prints a warning
        // and adds no entry.
        FieldInfo f = getParam(name);
        if(f != null)
        {
            f.setValue(value);
        } else
        {
            System.out.println("Warning: attempt to set undefined parameter '" 
                               + name + "' to '" + value + "'");
        }
    }

    // Get the service name.
	public String getServiceName( ) { return m_serviceName; }

    // Get the name of the data source.
	public String getDataSourceName( ) { return m_dataSource; }

    // Get the position of the index (internal) field.
    public int getIndexFieldIndex( ) { return m_indexField; }
    /**
     * Sets the position only; m_indexFieldName is left as it was.
     */
    public void setIndexFieldIndex(int index) { m_indexField = index; }

    // Get the name of the index (internal) field's name.
    public String getIndexField( ) { return m_indexFieldName; }

    // Get the name of the display text field's index.
    public int getResultFieldIndex( ) { return m_resultField; }
    public void setResultFieldIndex(int index) { m_resultField = index; }
  
    // Get the name of the display text field's name.
    public String getResultField( ) { return m_resultFieldName; }

    // Get the cache name.
    public String getCacheName( ) { return m_cacheName; }

    // Contribution to hash-ing.
    public int hashCode() 
    { 
        // The three parts are multiplied, so any source whose index field sits at position 0 hashes
        // to 0, and -1 flips the sign; overflow wraps.
        return   m_dataSource.hashCode()
               * m_params.hashCode()
               * m_indexField;
    }

    // Equality.
    public boolean equals(Object tmp)
    {
        // The argument must be a DataSource: the cast throws for any other type, and null throws
        // on the first field access.
        DataSource ds = (DataSource)tmp;
        boolean rc = true; 
        // Each check is folded into rc with &= rather than returning early; service name, cache
        // name and result field are not compared.
        rc &= m_dataSource.equals(ds.m_dataSource);
        // Parameters must match pairwise in order, by name and value, so "a,b" and "b,a" differ.
        if(m_params.size() == ds.m_params.size())
        {
            for(int i = 0; i < m_params.size(); ++i)
            {
                FieldInfo f1 = (FieldInfo)m_params.elementAt(i);
                FieldInfo f2 = (FieldInfo)ds.m_params.elementAt(i);
                rc &= f1.equals(f2);
            }
        } else
        {
            rc = false;
        }
        // Fields are compared by name only, in order; two null names count as equal.
        if(m_fields.size() == ds.m_fields.size())
        {
            for(int i = 0; i < m_fields.size(); ++i)
            {
                FieldInfo f1 = (FieldInfo)m_fields.elementAt(i);
                FieldInfo f2 = (FieldInfo)ds.m_fields.elementAt(i);
                String name1 = f1.getName();
                String name2 = f2.getName();
                if(name1 != null && name2 != null)
                {
                  rc &= name1.equals(name2);
                } else
                {
                  rc &= name1 == name2;
                }
            }
        } else
        {
            rc = false;
        }
        rc &= m_indexField == ds.m_indexField;
        return rc;
    }
    public static Object idcVersionInfo(Object obj) { return "releaseInfo=dev,releaseRevision=$Rev: 78663 $"; };
}
