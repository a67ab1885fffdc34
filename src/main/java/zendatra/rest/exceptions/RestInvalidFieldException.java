/*
 * Records the name of a field that is not valid and converts it into an HTTP 400 REST error
 * response whose detail quotes that name.
 */
package zendatra.rest.exceptions;

import zendatra.rest.beans.ErrorBean;

import javax.ws.rs.core.Response;

/**
 * Custom exception thrown when a field is not valid.
 */
public class RestInvalidFieldException extends Exception {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * name of the field that is not valid
	 */
	private String m_invalidFieldName = null;
	
	/**
	 * Constructor
	 * 
	 * @param fldName Name of field that is not valid in the context
	 */
	public RestInvalidFieldException(String fldName) {
		m_invalidFieldName = fldName;
	}
	
	/**
	 * Builds REST response for this exception
	 */
	public Response getRestErrorResponse() {
		ErrorBean eb = new ErrorBean();
		
		eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-400-bad-request");
		eb.setTitle("Invalid Field");
		// The name is concatenated as given, so a null name appears as 'null' in the message.
		eb.setDetail("The '"+m_invalidFieldName+"' field is not valid.");
		// Unlike the date-parse exception, no error key is set here.
		eb.setErrorCode(-1);
		
		return eb.getResponse(Response.Status.BAD_REQUEST);
	}

	public static Object idcVersionInfo(Object param) {
	      return "releaseInfo=dev," +
	             "releaseRevision=$Rev: 172334 $";
	 }
}
