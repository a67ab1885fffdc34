/*
 * The body of a REST error response, in the problem-details shape: a type reference, a title, a
 * detail message, the server's error key and its internal error code. getResponse writes it as
 * JSON into a response with the given status; fields left null are not written.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;

import zendatra.rest.JsonUtils;

import javax.ws.rs.core.Response;

/**
 * Bean for REST error responses.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorBean
{
  private String type;
  private String title;
  private String detail;
  private String errorKey;
  private int errorCode;

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getDetail()
  {
    return detail;
  }

  public void setDetail(String detail)
  {
    this.detail = detail;
  }

  public String getErrorKey()
  {
    return errorKey;
  }

  public void setErrorKey(String errorKey)
  {
    this.errorKey = errorKey;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  /**
   * Builds a response with the status and this bean as its JSON entity.
   */
  public Response getResponse(Response.Status status)
  {
    return Response.status(status).entity(JsonUtils.convertBeanToJSON(this)).build();
  }

  @Override
  public String toString()
  {
    return "error bean: type=" + type + ", title=" + title + ", detail=" + detail + ", errorKey="
      + errorKey + ", errorCode=" + errorCode;
  }
}
