/*
 * Pairs a name with a value that may be null. hashCode adds the value's hash only when set; equals
 * needs equal names and values, two nulls matching.
 */
package com.zaltatro.utilities;

public class FieldInfo
{
	protected String m_name;
	protected String m_value;

    public FieldInfo(String name, String value) 
    { 
        m_name = name;
        m_value = value;
    }

    public FieldInfo(String name)
    {
        m_name = name;
        m_value = null;
    }

    public String getName() { return m_name; }
    public String getValue() { return m_value; }
    public void setValue(String v) { m_value = v; }

    public int hashCode() 
    { 
        int code = m_name.hashCode();
        if(m_value != null)
            code += m_value.hashCode();
        return code;
    }

    public boolean equals(Object op)
    {
        return op instanceof FieldInfo && equals((FieldInfo)op);
    }

    public boolean equals(FieldInfo op) 
    {
        if(!m_name.equals(op.m_name))
            return false;

        if(m_value != null && op.m_value == null 
        || m_value == null && op.m_value != null)
            return false;
    
        // Reached only when both values are null or both set; identical references, including two
        // nulls, skip the equals call.
        if(m_value != op.m_value && !m_value.equals(op.m_value))
            return false;

        return true;
    }

    public static Object idcVersionInfo(Object obj) { return "releaseInfo=dev,releaseRevision=$Rev: 66643 $"; };
}
