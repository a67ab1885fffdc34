/*
 * Request filter that can return a binder as indented JSON. After request parsing, a truthy
 * IsPrettyJson local sets the binder's m_isJava flag. At response time, non-JSON requests with
 * that flag are rendered through DataFormatPrettyJson and stored as UTF8 response bytes with a
 * JSON content type. doFilter must run first for each event, because it stores the workspace,
 * binder and context that the other methods read from fields.
 */
package zendatra.json;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataFormatUtils;
import zendatra.data.DataFormatter;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.UnsupportedEncodingException;

/**
 * A filter which serializes the Binder to Json format
 * This can be used when the client passes the argument to generate
 * pretty printed json format as part of the request.
 * The filter handles the postParseDataForServiceRequest,
 * postContinueParseDataForServiceRequest and sendDataForServerResponseBytes events.
 * Note: if the request is a json request, the filter does not add a formatter,
 * else if it is not a json request, it will add a pretty json formatter.
 * Param used :
 * @param: IsPrettyJson : boolean flag indicating to serialize to a pretty json format
 */

public class PrettyJsonSerializer implements FilterImplementor
{
public static final String JSON_CONTENT_TYPE = "application/json";
public static  String m_defaultJsonRequestEncoding = "UTF8";
/**
 * Static, so the format is registered once per class loader and is shared by every filter
 * instance.
 */
public static boolean m_isFormatRegistered = false;
protected Workspace m_ws = null;
protected DataBinder m_binder = null;
protected ExecutionContext m_cxt = null;

/**
 * Version info
 * @return version info string
 */
static public Object idcVersionInfo(Object obj)
{
  return "releaseInfo=dev,releaseRevision=$Rev: 170328 $";
}

public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException {
  m_ws = ws;
  m_binder = binder;
  m_cxt = cxt;
  int returnCode = 0;
  // The context's filterParameter names the current event. A null value, or any unlisted event
  // name, returns 0 and changes nothing.
  String parameter = (String) m_cxt.getCachedObject("filterParameter");
  if (null == parameter) {
    return returnCode;
  }
  if (parameter.equals("postParseDataForServiceRequest") || 
      parameter.equals("postContinueParseDataForServiceRequest")) {
    returnCode = postParseDataForServiceRequest();
  } else if (parameter.equals("sendDataForServerResponseBytes")) {
    returnCode = sendDataForServerResponseBytes();
  }
  return returnCode;
}

public int postParseDataForServiceRequest()
{
  String isPrettyJsonStr = getPrettyJsonRequestFlag();
  if(null != isPrettyJsonStr)
  {
    boolean isPrettyJsonFlag = StringUtils.convertToBool(isPrettyJsonStr, false);
    if(isPrettyJsonFlag)
    {
      // The flag is only ever set here, never cleared, and only when IsPrettyJson converts to
      // true.
      m_binder.m_isJava = true;
    }
  }
  return 0; 
}

public int sendDataForServerResponseBytes()
{
  //check if the request is a json request.
  int returnValue = 0;
  String strIsJsonRequest = m_binder.getEnvironmentValue("JSON:IsJsonRequest");
  // A missing JSON:IsJsonRequest value converts to false, so such requests are treated as non-JSON
  // and may be reformatted.
  boolean isJsonRequest = StringUtils.convertToBool(strIsJsonRequest, false);
  if(!isJsonRequest)
  {
    String isPrettyJson = getPrettyJsonRequestFlag();
    //check if pretty json flag is set.
    if(StringUtils.convertToBool(isPrettyJson, false))
    {
      try
      {
        //serialize the binder to pretty json format.
        String jsonString = getPrettyJsonString();
        // If UTF8 encoding fails, the exception is thrown before anything is cached. The catch
        // then leaves the return value at 0 and no response bytes are stored.
        byte[] buffer = StringUtils.getBytes(jsonString, "UTF8");
        m_cxt.setCachedObject("responseBytes", buffer);
        // A return of 1 tells the caller that this filter supplied responseBytes.
        returnValue = 1;
        // The content type falls back in order: a nonblank binder local, then a nonblank shared
        // environment value, then application/json. For example, an empty local and no shared
        // value give application/json.
        String contentType = m_binder.getLocal("JSONContentType");
        if((contentType == null) || (contentType.length() == 0))
        {
          contentType = SharedObjects.getEnvironmentValue("JSONContentType");
          if((contentType == null) || (contentType.length() == 0))
          {
            contentType = JSON_CONTENT_TYPE;
          }
        }
        m_binder.setContentType(contentType);
      } catch(UnsupportedEncodingException e) 
      {
        Report.trace(null, null, e);
      }
    }
  }
  return returnValue;
}

public String getPrettyJsonString()
{
  // Registration runs only on the first call, and the flag is set only after registerFormat
  // returns.
  if(!m_isFormatRegistered)
  {
    DataFormatUtils.init();
    DataFormatUtils.registerFormat("prettyjson", "zendatra.json.DataFormatPrettyJson");
    m_isFormatRegistered = true;
  }
  // The format name selects the prettyjson token table registered above, and the remaining options
  // are passed along in the same comma-separated string.
  DataFormatter jsonFormat = new DataFormatter("prettyjson,rows=-1,noshowenv");
  DataFormatUtils.appendDataBinder(jsonFormat, null, m_binder, 0);
  return jsonFormat.toString();
}

/**
 * Returns null when IsPrettyJson is absent, which both callers treat as false.
 */
public String getPrettyJsonRequestFlag()
{
  return m_binder.getLocal("IsPrettyJson");
}
}
