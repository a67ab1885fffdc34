/*
 * One HTTP request for an Elasticsearch cluster, as ElasticSearchConnectionClient.performRequest
 * sends it: the method (HEAD, OPTIONS, GET, DELETE, POST or PUT), the endpoint (a path, with or
 * without its leading slash), the query parameters (may be null) and the JSON body (may be null).
 */
package zendatra.elasticsearch.client;

import java.util.Map;

public class ElasticSearchRequest {

	private final String method;
	private final String endpoint;
	private final Map<String, String> params;
	private final String body;

	public ElasticSearchRequest(String method, String endpoint) {
		this(method, endpoint, null, null);
	}

	public ElasticSearchRequest(String method, String endpoint, String body) {
		this(method, endpoint, null, body);
	}

	public ElasticSearchRequest(String method, String endpoint, Map<String, String> params) {
		this(method, endpoint, params, null);
	}

	public ElasticSearchRequest(String method, String endpoint, Map<String, String> params, String body) {
		this.method = method;
		this.endpoint = endpoint;
		this.params = params;
		this.body = body;
	}

	public String getMethod() {
		return method;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return method + " " + endpoint + ((params == null) ? "" : " " + params)
				+ ((body == null) ? "" : "\n" + body);
	}
}
