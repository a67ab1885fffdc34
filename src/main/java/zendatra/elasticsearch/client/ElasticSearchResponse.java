/*
 * Wraps one Jersey Response together with the node that answered and the request that produced it,
 * as returned by ElasticSearchConnectionClient.performRequest. Callers read the body once, either
 * as text or as parsed JSON. Both readers close the underlying response, so the body cannot be
 * read again, while getResponse exposes the raw response for status checks.
 */
package zendatra.elasticsearch.client;

import zendatra.common.ServiceException;
import zendatra.elasticsearch.node.ElasticSearchNode;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.ws.rs.core.Response;

public class ElasticSearchResponse {
	
	private final ElasticSearchNode node;
	private final Response response;
	private final ElasticSearchRequest request;

	public ElasticSearchResponse(ElasticSearchNode node, ElasticSearchRequest request, Response response) {
		this.node = node;
		this.request = request;
		this.response = response;
	}
	
	/**
	 * Returns the status of the response.
	 *
	 * @return the status of the response
	 */
	public int getStatus() {
		return response.getStatus();
	}

	/**
	 * Returns the body of the response and closes the response.
	 *
	 * @return the body of the response
	 */
	public String getEntity() {
		// Reads the whole body as text and then closes the response, so a second call cannot read
		// the body again.
		String responseEntity = response.readEntity(String.class);
		response.close();
		return responseEntity;
	}
	
	/**
	 * Return the JSON response as JsonObject.
	 * 
	 * @return the parsed response body
	 * @throws ServiceException 
	 */
	public JsonObject getResponseAsJsonObject() throws ServiceException {
		JsonObject jsonObject;
		try {
        	// The body is read fully as a string before parsing. A read or parse error, including
        	// a body that is not a JSON object, is wrapped in a ServiceException.
        	StringReader stringReader = new StringReader(response.readEntity(String.class));
 			JsonReader jsonReader = Json.createReader(stringReader);
 	        jsonObject = jsonReader.readObject();
        }
        catch (Exception e) {
        	response.close();
        	throw new ServiceException(e);
        }
		
		response.close();
		return jsonObject;
	}

	public ElasticSearchNode getNode() {
		return node;
	}

	public Response getResponse() {
		return response;
	}

	/**
	 * Returns the request that led to this response.
	 *
	 * @return request object
	 */
	public ElasticSearchRequest getRequest() {
		return request;
	}
	
	/**
	* For Version Control
	*/
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	}
}
