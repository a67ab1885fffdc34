/*
 * Helpers for REST handlers that turn result sets and binder values into typed values and
 * GenericBean maps. Raw strings pass through formatValue, which picks a conversion from a numeric
 * type code. That code comes either from the binder's field type name or from a result set's
 * FieldInfo. buildGenericBean applies this to every column of the current row, and the list
 * builders walk the rows from first to last. Also included are blank-tolerant parsers, a revision
 * lookup by dID, a revision-selection step that fills the binder, and date reformatting gated by
 * RESTUseLegacyDateFormating.
 */
package zendatra.rest;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.exceptions.RestFailedParseDateException;
import zendatra.server.utils.FileRevisionSelectionUtils;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.shared.SharedObjects;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RestImplementationUtils
{
  public static final String F_TRACE_SECTION = "idcrest";
  public static final String F_ANONYMOUS_USERNAME = "anonymous";

  /**
   * Accepts true and false, YES and NO, and Y and N in any case, plus the exact strings 1 and 0. A
   * null value matches none of them and returns false.
   */
  public static boolean validateRestParameterIsValidBool(String value)
  {
    return (Boolean.TRUE.toString().equalsIgnoreCase(value)) || 
      (Boolean.FALSE.toString().equalsIgnoreCase(value)) || 
      ("1".equals(value)) || 
      ("0".equals(value)) || 
      ("YES".equalsIgnoreCase(value)) || 
      ("NO".equalsIgnoreCase(value)) || 
      ("Y".equalsIgnoreCase(value)) || 
      ("N".equalsIgnoreCase(value));
  }
  /**
   * Runs QdocID on the system workspace for dID and copies the named columns of the current row
   * into a map, skipping blank column names and null values. The result is null when there is no
   * row or a DataException occurs, and an empty map when no column yields a value.
   */
  public static Map<String, String> getRevisionsRowByID(String dID, String... columns) {
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    Map retVal = null;
    try {
      DataBinder binder = new DataBinder();
      binder.putLocal("dID", dID);
      ResultSet rs = ws.createResultSet("QdocID", binder);
      if ((rs != null) && (!rs.isEmpty())) {
        retVal = new HashMap();
        for (String col : columns)
        {
          if ((col != null) && (!col.trim().isEmpty()))
          {
            String val = rs.getStringValueByName(col);
            if (val != null)
            {
              retVal.put(col, val);
            }
          }
        }
      }
      return retVal;
    }
    catch (DataException de) {
      Report.warning("idcrest", "error getting revision info", de);
    }return null;
  }

  @Deprecated
  public static String formatISO8601Date(String dateStr) throws RestFailedParseDateException
  {
    // Only throws when legacy formatting is on and neither parse accepts the string.
    return formatISO8601DateThrowError(dateStr, true);
  }

  @Deprecated
  public static String formatISO8601DateIgnoreError(String dateStr)
  {
    try {
      return formatISO8601DateThrowError(dateStr, false);
    } catch (RestFailedParseDateException ignore) {
    }
    return dateStr;
  }

  /**
   * When RESTUseLegacyDateFormating is false, the input is returned untouched. Otherwise it tries
   * the ISO 8601 parser, then DataBinder.parseDate, and writes whichever result succeeds back out
   * in ISO 8601. If both fail, it throws when throwException is set and otherwise returns the
   * original string.
   */
  @Deprecated
  public static String formatISO8601DateThrowError(String dateStr, boolean throwException)
    throws RestFailedParseDateException
  {
    boolean useLegacyDateFormating = SharedObjects.getEnvValueAsBoolean("RESTUseLegacyDateFormating", false);

    if (!useLegacyDateFormating)
    {
      return dateStr;
    }

    Report.deprecatedUsage("Using RESTUseLegacyDateFormating to reparse dates");
    if ((dateStr == null) || (dateStr.isEmpty()))
    {
      return dateStr;
    }
    try
    {
      Date d = LocaleResources.m_iso8601Format.parseDate(dateStr);
      return LocaleResources.m_iso8601Format.format(d);
    }
    catch (Exception e)
    {
      try
      {
        DataBinder binder = new DataBinder();
        Date d = binder.parseDate(null, dateStr);
        return LocaleResources.m_iso8601Format.format(d);
      }
      catch (Exception err)
      {
        Report.trace("idcrest", "failure to parse date for REST", err);
        if (throwException) throw new RestFailedParseDateException(dateStr);

      }
    }

    return dateStr;
  }

  /**
   * Blank text, including whitespace-only text, becomes null. Non-blank text is returned
   * untrimmed.
   */
  public static String formatEmptyStringToNull(String val) {
    if ((val != null) && (!val.trim().isEmpty()))
      return val;
    return null;
  }

  public static Integer formatToInt(String str) {
    if ((str != null) && (!str.trim().isEmpty())) {
      // The text is trimmed first, so " 42 " gives 42. Non-numeric text throws
      // NumberFormatException.
      return Integer.valueOf(Integer.parseInt(str.trim()));
    }
    return null;
  }

  public static Long formatToLong(String str) {
    if ((str != null) && (!str.trim().isEmpty())) {
      // The blank check trims, but the text is parsed untrimmed, so " 42" throws
      // NumberFormatException.
      return Long.valueOf(Long.parseLong(str));
    }
    return null;
  }

  public static BigInteger formatToBigInteger(String str) {
    if ((str != null) && (!str.trim().isEmpty())) {
      return new BigInteger(str);
    }
    return null;
  }

  public static Boolean formatToBoolean(String str) {
    if ((str != null) && (!str.trim().isEmpty())) {
      // Only "true" in any case yields TRUE. Any other non-blank text, such as "1" or "yes",
      // yields FALSE rather than null.
      return Boolean.valueOf(Boolean.parseBoolean(str));
    }
    return null;
  }

  /**
   * Does nothing when the binder has no local dDocName. Otherwise it computes the revision method
   * and then the revision info into the binder, in that order. Any failure is logged and rethrown
   * wrapped in a ServiceException.
   */
  public static void getdIDByRevSelectionMethod(DataBinder binder, String revisionSelectionMethod) throws ServiceException
  {
	if (binder.getLocal("dDocName") == null)
	{
		return;
	}
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    ExecutionContext cxt = new ExecutionContextAdaptor();
    RevisionSelectionParameters params = new RevisionSelectionParameters(revisionSelectionMethod, null, null);
    try {
      FileRevisionSelectionUtils.computeDocumentRevisionMethod(binder, cxt, ws, params);
      FileRevisionSelectionUtils.computeDocumentRevisionInfo(binder, cxt, ws, params);
    }
    catch (Exception ex) {
      Report.error("idcrest", "Error While getting dID by RevisionSelectionMethod", ex);
      throw new ServiceException(ex);
    }
  }

  public static String[] getDeclaredFields(Class cls)
  {
    // Includes private and static fields declared directly on cls, but not inherited ones.
    Field[] declaredFields = cls.getDeclaredFields();
    List fields = new ArrayList();
    Arrays.stream(declaredFields).forEach(field -> fields.add(field.getName()));
    return (String[])fields.toArray(new String[fields.size()]);
  }

  public static String[] getAdditionalFields(ResultSet rs, Class<?> cls)
  {
    String[] fieldsInRs = ResultSetUtils.getFieldListAsStringArray(rs);
    String[] classFields = getDeclaredFields(cls);
    // Keeps the result set columns whose names match no declared field name exactly, with case
    // counting. For example, columns dID and xComments against a class declaring dID yield only
    // xComments.
    String[] additionalFields = Arrays.stream(fieldsInRs).filter(s -> Arrays.stream(classFields).noneMatch(s::equals)).toArray(String[]::new);
    return additionalFields;
  }

  public static List<FieldInfo> getAdditionalFieldsInfo(ResultSet rs, Class<?> cls)
  {
    String[] fields = getAdditionalFields(rs, cls);
    java.util.List fieldInfo = new ArrayList();
    for (String field : fields)
    {
      FieldInfo fi = new FieldInfo();
      rs.getFieldInfo(field, fi);
      fieldInfo.add(fi);
    }
    return fieldInfo;
  }

  /**
   * Maps the binder's field type name, ignoring case, to a type code: date gives 5, int gives 3,
   * decimal gives 11, and anything else or an unknown field gives 6, which formatValue returns as
   * plain text. A null binder, a null field or an empty value gives null.
   */
  public static Object formatValue(DataBinder binder, String field, String rawVal)
  {
    if ((binder == null) || (field == null))
    {
      return null;
    }

    Object retVal = null;
    if ((rawVal == null) || (rawVal.isEmpty()))
    {
      return null;
    }

    int fieldType = 6;
    String typeStr = binder.getFieldType(field);
    if (typeStr != null)
    {
      switch (typeStr.toLowerCase())
      {
      case "date":
        fieldType = 5;
        break;
      case "int":
        fieldType = 3;
        break;
      case "decimal":
        fieldType = 11;
        break;
      default:
        fieldType = 6;
      }

    }

    retVal = formatValue(field, fieldType, rawVal);

    return retVal;
  }

  public static Object formatValue(FieldInfo fi, String rawVal)
  {
    // Without field info there is no type to apply, so the raw value is passed back unchanged,
    // even when it is empty.
    if (fi == null)
    {
      return rawVal;
    }

    if ((rawVal == null) || (rawVal.isEmpty()))
    {
      return null;
    }

    return formatValue(fi.m_name, fi.m_type, rawVal);
  }

  /**
   * Type 5 goes through the legacy date reformatting and falls back to the raw string if that
   * throws. Type 1 becomes a Boolean, type 3 a BigInteger, and types 11 and 4 a Float. Every other
   * code leaves the string unchanged. Non-numeric text for 3, 11 or 4 throws NumberFormatException
   * to the caller.
   */
  public static Object formatValue(String field, int type, String rawVal)
  {
    if (Report.m_verbose)
    {
      Report.trace("idcrest", "Formatting value for : " + field + "; value: " + (rawVal == null ? "<null>" : rawVal) + "; type: " + type, null);
    }

    Object retVal = null;
    if (type == 5)
    {
      try
      {
        retVal = formatISO8601Date(rawVal);
      }
      catch (RestFailedParseDateException e)
      {
        Report.trace("idcrest", "Value: " + rawVal + "; cannot be parsed as date. Returning Original Value", e);

        retVal = rawVal;
      }

    }
    else if (type == 1)
    {
      retVal = Boolean.valueOf(rawVal);
    }
    else if (type == 3)
    {
      // BigInteger has no overflow, so "99999999999999999999" parses intact.
      retVal = new BigInteger(rawVal);
    }
    else if ((type == 11) || (type == 4))
    {
      // Decimals are held as float, so "1234567.89" comes back as 1234567.9.
      retVal = Float.valueOf(rawVal);
    }
    else
    {
      retVal = rawVal;
    }

    return retVal;
  }

  /**
   * Builds one bean per row starting from the first and drops rows whose bean is null. It returns
   * null, never an empty list, for a null or empty result set or when every row is dropped. The
   * result set cursor is left past the last row.
   */
  public static ArrayList<GenericBean> convertResultSetToBeanList(DataResultSet rs, List<String> filter, boolean allowNull)
  {
    if ((rs == null) || (rs.isEmpty()))
    {
      return null;
    }

    ArrayList genericArray = new ArrayList(rs.getNumRows());
    rs.first();

    while (rs.isRowPresent())
    {
      GenericBean bean = buildGenericBean(rs, filter, allowNull);
      if (bean != null)
      {
        genericArray.add(bean);
      }
      rs.next();
    }

    if (!genericArray.isEmpty())
    {
      return genericArray;
    }
    return null;
  }

  /**
   * Null beans stay in the list, so list positions line up with rows. A null rs throws here
   * because it is not checked.
   */
  public static List<GenericBean> buildGenericBeanList(DataResultSet rs, List<String> filter, boolean allowNull)
  {
    java.util.List items = new ArrayList();
    rs.first();

    while (rs.isRowPresent())
    {
      GenericBean bean = buildGenericBean(rs, filter, allowNull);
      items.add(bean);

      rs.next();
    }

    return items;
  }

  /**
   * Copies the current row into a bean, limited to the names in filter when the filter is
   * non-empty. Empty values and the literal idcnull are stored as null only when allowNull is set
   * and are otherwise left out. Other values are typed through the column's FieldInfo. The method
   * returns null when the bean holds no values.
   */
  public static GenericBean buildGenericBean(DataResultSet rs, List<String> filter, boolean allowNull)
  {
    GenericBean bean = new GenericBean();
    Map<String, String> row = createCurrentRowMap(rs);

    for (String key : row.keySet())
    {
      if (key == null)
      {
        Report.trace("idcrest", "building generic bean with null key is not allowed, skipping", null);
      }
      else if ((filter == null) || (filter.isEmpty()) || (filter.contains(key)))
      {
        String val = row.get(key);
        if ((val == null) || (val.length() == 0) || (val.equals("idcnull")))
        {
          if (allowNull)
          {
            Report.trace("idcrest", "building generic bean with key: " + key + "; val: <null>", null);

            bean.set(key, null);
          }

        }
        else
        {
          FieldInfo fi = new FieldInfo();
          rs.getFieldInfo(key, fi);

          Object beanValue = formatValue(fi, val);
          bean.set(key, beanValue);
        }
      }
    }

    if (!bean.getValues().isEmpty())
    {
      return bean;
    }

    return null;
  }

  /**
   * Places each field name by its FieldInfo.m_index rather than by loop order, then pairs it with
   * the row value at that position. The LinkedHashMap keeps this column order. A repeated name
   * keeps the later column's value but at the earlier position.
   */
  public static Map<String, String> createCurrentRowMap(DataResultSet rs)
  {
    Map mp = new LinkedHashMap();
    List value = rs.getCurrentRowAsList();
    int n = rs.getNumFields();
    String[] fieldName = new String[n];
    for (int i = 0; i < n; i++)
    {
      FieldInfo fi = new FieldInfo();
      rs.getFieldInfoByIndex(i, fi);
      fieldName[fi.m_index] = fi.m_name;
    }
    for (int i = 0; i < n; i++)
    {
      mp.put(fieldName[i], value.get(i));
    }
    return mp;
  }

  /**
   * Only the zero-length string becomes null. Whitespace-only text is kept, unlike in
   * formatEmptyStringToNull.
   */
  public static String nullIfEmpty(String s)
  {
    if ((s != null) && (s.length() == 0))
    {
      return null;
    }
    return s;
  }

  /**
   * The second step lowercases the original key, so when both flags are set the whole key is
   * lowercased. For example, "DocName" gives "docName" with only the first flag and "docname" with
   * the second. Null or blank keys return before the flags are unboxed; after that, a null flag
   * throws NullPointerException.
   */
  public static String formatString(String key, Boolean convertFirstLetterToSmallCase, Boolean convertToSmallCase)
  {
    if ((key == null) || (key.trim().isEmpty()))
    {
      return key;
    }
    Report.trace("idcrest", "Key: " + key + "; convertFirstLetterToSmallCase:" + convertFirstLetterToSmallCase + "; convertToSmallCase:" + convertToSmallCase, null);

    String returnKey = key;
    if (convertFirstLetterToSmallCase.booleanValue())
    {
      returnKey = key.substring(0, 1).toLowerCase() + key.substring(1);
    }

    if (convertToSmallCase.booleanValue())
    {
      returnKey = key.toLowerCase();
    }

    Report.trace("idcrest", "ReturnKey: " + returnKey, null);

    return returnKey;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174300 $";
  }
}
