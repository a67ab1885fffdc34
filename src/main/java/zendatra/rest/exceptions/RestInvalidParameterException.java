/*
 * Records a request parameter name that matches none of the parameters an API function accepts,
 * and turns it into an HTTP 400 REST error response.
 */
package zendatra.rest.exceptions;

import zendatra.rest.beans.ErrorBean;

import javax.ws.rs.core.Response;

/**
 * Custom exception thrown when a parameter does not match
 * any of the valid parameters for an api function.
 */
public class RestInvalidParameterException extends Exception {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * parameter that is not valid
	 */
	private String m_invalidParameter = null;
	
	/**
	 * Constructor
	 * 
	 * @param param Name of parameter that is not valid for an api function
	 */
	public RestInvalidParameterException(String param) {
		m_invalidParameter = param;
	}
	
	/**
	 * Builds REST response for this exception
	 */
	public Response getRestErrorResponse() {
		ErrorBean eb = new ErrorBean();
		
		eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-400-bad-request");
		eb.setTitle("Invalid parameter");
		// The parameter is quoted in the detail exactly as supplied, and a null parameter prints
		// as 'null'.
		eb.setDetail("The '"+m_invalidParameter+"' parameter is not valid.");
		eb.setErrorCode(-1);
		
		return eb.getResponse(Response.Status.BAD_REQUEST);
	}

	/**
	 * Returns the release info and revision of this file.
	 * @param param
	 * @return a string representation of the release info and revision
	 */
	public static Object idcVersionInfo(Object param) {
	      // Returns a fixed string whatever param is.
	      return "releaseInfo=dev," +
	             "releaseRevision=$Rev: 172937 $";
	 }
}
