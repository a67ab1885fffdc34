/*
 * Signals that the server is too busy and converts that into an HTTP 503 REST error response with
 * a fixed title and detail text.
 */
package zendatra.rest.exceptions;

import zendatra.rest.beans.ErrorBean;

import javax.ws.rs.core.Response;

/**
 * Thrown when the server is too busy to handle the requests
 */
public class RestServerBusyException extends Exception {
  /**
	 * serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Uses no state from the exception, so every instance produces the same response content.
	 */
	public Response getRestErrorResponse() {
		ErrorBean eb = new ErrorBean();
		
		eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-503-service-unavailable");
		eb.setTitle("Server Unavailable");
		eb.setDetail("Server is too busy to handle request.");
		eb.setErrorCode(-1);
		
		return eb.getResponse(Response.Status.SERVICE_UNAVAILABLE);
	}

	/**
	 * Returns the release info and revision of this file.
	 * @param param
	 * @return a string representation of the release info and revision
	 */
	public static Object idcVersionInfo(Object param) {
	      return "releaseInfo=dev," +
	             "releaseRevision=$Rev: 174251 $";
	   
	}

}
