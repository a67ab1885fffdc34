/*
 * Converts between JSON text and Java beans through one shared Jackson ObjectMapper. String input
 * is encoded to UTF-8 bytes before Jackson reads it, while map input goes through convertValue.
 * Parse and write failures are traced and come back as null rather than as an exception, so
 * callers must check the result for null.
 */
package zendatra.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;

import zendatra.common.Report;
import zendatra.rest.beans.MetadataBean;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonUtils
{
  /**
   * Every method here uses this mapper. Unknown JSON properties are skipped instead of failing the
   * read, and beans with no serializable properties are written as an empty object.
   */
  private static ObjectMapper OBJECT_MAPPER = new ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  public static MetadataBean parseToMetadataBean(String jsonMetadata)
  {
    // The result is null when the parse fails, and the verbose trace below then serializes that
    // null.
    MetadataBean bean = (MetadataBean) parseToBean(MetadataBean.class, jsonMetadata);
    if (Report.m_verbose)
    {
      String json = convertBeanToJSON(bean);
      Report.debug(RestImplementationUtils.F_TRACE_SECTION, "the parameters: " + jsonMetadata + "; was converted to: " + json, null);
    }

    return bean;
  }

  public static Object parseToBean(Class<?> objClass, String jsonString)
  {
    Object bean = null;
    ObjectReader reader = OBJECT_MAPPER.readerFor(objClass);

    try
    {
      // Any failure is only traced, so malformed JSON and a wrong target type both leave bean as
      // null.
      bean = reader.readValue(getBytes(jsonString, "UTF-8"));
    }
    catch (Exception e)
    {
      Report.trace("system", null, e);
    }

    return bean;
  }

  public static Object parseToBean(Class<?> objClass, Map map)
  {
    return OBJECT_MAPPER.convertValue(map, objClass);
  }

  public static byte[] getBytes(String str, String encoding)
    throws UnsupportedEncodingException
  {
    byte[] retByte = null;
    // A null or zero-length encoding falls back to the platform default charset. An unknown
    // charset name throws UnsupportedEncodingException.
    if ((encoding != null) && (encoding.length() > 0))
    {
      retByte = str.getBytes(encoding);
    }
    else
    {
      retByte = str.getBytes();
    }
    return retByte;
  }

  public static String convertBeanToJSON(Object bean) {
    String json = null;
    try {
      json = OBJECT_MAPPER.writeValueAsString(bean);
    } catch (JsonProcessingException e) {
      Report.trace("system", null, e);
    }
    return json;
  }
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 172937 $";
  }
}
