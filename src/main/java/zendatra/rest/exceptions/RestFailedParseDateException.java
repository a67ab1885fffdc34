/*
 * Carries the text of a date string that could not be parsed and turns it into a REST error
 * response with HTTP status 500. The response body is an ErrorBean whose detail is a localized
 * message built from the key syUnableToParseDate, with the failed string as its argument.
 */
package zendatra.rest.exceptions;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.rest.beans.ErrorBean;

import javax.ws.rs.core.Response;

/**
 * Thrown when a date cannot be parsed
 */
public class RestFailedParseDateException extends Exception {

	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * date string that could not be parsed
	 */
	private String m_dateStr = null;
	
	/**
	 * Constructor
	 * 
	 * @param dateStr Date string that failed parsing
	 */
	public RestFailedParseDateException(String dateStr) {
		m_dateStr = dateStr;
	}
	
	/**
	 * Builds REST response for this exception
	 */
	public Response getRestErrorResponse() {
		ErrorBean eb = new ErrorBean();
		
		eb.setType("https://www.rfc-editor.org/rfc/rfc9110.html#name-500-internal-server-error");
		eb.setTitle("Parsing Error");
		// The encoded message is used twice: localized for the detail, and stored as it is for the
		// error key, so the response carries both the readable text and the encoded form.
		String error = LocaleUtils.encodeMessage("syUnableToParseDate", null, m_dateStr);
		eb.setDetail(LocaleResources.localizeMessage(error, null));
		eb.setErrorKey(error);
		eb.setErrorCode(-1);
		
		return eb.getResponse(Response.Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Returns the release info and revision of this file.
	 * @param param
	 * @return a string representation of the release info and revision
	 */
	public static Object idcVersionInfo(Object param) {
		return "releaseInfo=dev," +
			   "releaseRevision=$Rev: 172334 $";
	}

}
