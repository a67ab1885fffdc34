/*
 * Builds one shared Jersey HTTP client for an Elasticsearch cluster and sends requests through it,
 * failing over from node to node. init reads connection strings, credentials and a trust
 * certificate from environment values or from a credential store. initElasticSearchClient then
 * builds the client, registers the nodes with ElasticSearchNodeManager, and marks the client
 * initialized only if a GET on the root succeeds. performRequest walks the node iterator
 * recursively, reporting each node's success or failure to the manager and moving to the next node
 * on transport errors or 5xx answers. The static client and initialized flag are shared by all
 * callers, and close resets them so a later init can rebuild.
 */
package zendatra.elasticsearch.client;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.credstore.CredentialStoreHelper;
import zendatra.elasticsearch.node.ElasticSearchNode;
import zendatra.elasticsearch.node.ElasticSearchNodeManager;
import zendatra.shared.SharedObjects;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyInvocation;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * A client that allows to perform HTTP operations against a Elasticsearch cluster.
 */
public class ElasticSearchConnectionClient {

	/**
	 * Shared by every request and closed by close; initElasticSearchClient builds it, with the
	 * certificate's trust when a certificate path is given.
	 */
	public static volatile JerseyClient client;
	
	/**
	 * Set only when the root GET succeeds after setup. Both init overloads and
	 * initElasticSearchClient return early while it is true, so a rebuild needs close first.
	 */
	public static volatile boolean initialized = false;
		
	public static boolean init() {
		if (!initialized) {
			String esConnectionStrings = SharedObjects.getEnvironmentValue("ES_CONNECTION_STRINGS");
			String esCertPath = SharedObjects.getEnvironmentValue("ES_SECURED_CERT_PATH");
			String username = null; String password = null; String esCertPass = null;
			// Outside an app server in a development environment, plain environment values supply
			// the credentials; otherwise they come from the credential store, and any entry that
			// is missing leaves its value null.
			if (!EnvUtils.isHostedInAppServer() && SystemUtils.m_isDevelopmentEnvironment) {
				
				username = SharedObjects.getEnvironmentValue("ES_CONNECTION_USERNAME");
				password = SharedObjects.getEnvironmentValue("ES_CONNECTION_PASSWORD");
				esCertPass = SharedObjects.getEnvironmentValue("ES_SECURED_CERT_PASSWORD");
			}
			else {
				// Read username password and cert password from credential store
				PasswordCredential userCred = CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "ES_CONN_CRED");
				if(userCred != null) {
					username = userCred.getName();
					password = new String(userCred.getPassword());
				}
				
				PasswordCredential trustStorePassCred = CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "ES_SECURED_CERT_CRED");
				if(trustStorePassCred!=null) {
					esCertPass = new String(trustStorePassCred.getPassword());
				}
			}
			
			// A null or empty connection string makes initElasticSearchClient return false without
			// trying any node.
			if (!(initElasticSearchClient(esConnectionStrings, username, password, esCertPath, esCertPass))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Unlike the no-argument init, this one probes the root on every call, even when already
	 * initialized, so it reports whether the cluster answers now.
	 */
	public static boolean init(String esConnStrings, String username, String password, String certPath, String truststorePassword) {
		if (!initialized) {
			if (!(initElasticSearchClient(esConnStrings, username, password, certPath, truststorePassword))) {
				return false;
			}
		}
		
		return isElasticSearchConnectionActive();
	}
	/**
	 * Resets initialized only when a client exists, so the next init rebuilds the client and
	 * registers the nodes again.
	 */
	public static void close() {
		if (client != null) {
			client.close();
			initialized = false;
		}
	}
	
	private static synchronized boolean initElasticSearchClient(String connStrings, String username, String password, String certPath, String certPassword) {
		if (initialized) {
			return true;
		}
		
		initialized = false;
		Report.trace("elasticsearch", "Connection Strings -> " + connStrings 
				+ "; username -> " + username + "; certPath -> " + certPath
				, null);
		
		if (connStrings != null && !connStrings.isEmpty()) {
			//Overriding the default netty allocator to force it use Unpooled Direct Buffers
            System.setProperty("io.netty.allocator.type", "unpooled");
			try {
				// Connect and read timeouts are both 60000 ms.
				JerseyClientBuilder clientBuilder = new JerseyClientBuilder()
						.property("jersey.config.client.connectTimeout", 60000)
						.property("jersey.config.client.readTimeout", 60000);
				
				HttpAuthenticationFeature authFeature = null;
				// Basic authentication is added only for a non-blank username; the password is
				// passed as is, even if null.
				if (username != null && !username.trim().isEmpty()) {
					authFeature = HttpAuthenticationFeature.basicBuilder().credentials(username, password).build();
				}
				
				if (certPath != null && !certPath.trim().isEmpty()) {
					try {
						KeyStore keystore = loadTrustMaterial(certPath, certPassword);
						// The second argument is null, so no trust strategy is given and the
						// loaded keystore alone supplies the trusted certificates.
						SSLContextBuilder sslContextBuilder = SSLContexts.custom().loadTrustMaterial(keystore, null);
						SSLContext sslContext = sslContextBuilder.build();
						clientBuilder.sslContext(sslContext);
					} 
					catch (Exception ex) {
						// A trust failure is logged with its exception and does not stop the
						// node registration below.
						Report.error("elasticsearch", "Error while establishing trust.", ex);
					}
				}
				if (client != null) {
					client.close();
				}
				client = clientBuilder.build();
				if (authFeature != null) {
					client.register(authFeature);
				}
				
				ElasticSearchNodeManager.registerNodes(connStrings);
				// The root GET serves as the readiness test and goes through node failover, so one
				// answering node is enough.
				initialized = isElasticSearchConnectionActive();
			}
			catch (Exception ex) {
				Report.error("elasticsearch", "Error while creating connection with Elasticsearch", ex);
			}
			
			if (initialized) {
				// The failed-node monitor is started only after a successful setup.
				ElasticSearchNodeManager.startFailedNodesMonitorThread();
				Report.trace("elasticsearch", "Initialized connection with Elasticsearch server.", null);
			}
			else {
				Report.trace("elasticsearch", "Could not initialize connection with Elasticsearch server.", null);
			}
		}
		
		return initialized;
	}
	
	/**
	 * Picks the loader by file extension: p12 reads a password-protected PKCS#12 store, and crt
	 * wraps a single PEM certificate. Any other extension returns null.
	 */
	private static KeyStore loadTrustMaterial(String esCertPath, String esCertPassword) throws DataException {
		String certExt = ElasticSearchUtils.getFileExtension(esCertPath);
		KeyStore truststore = null;
		if ("p12".equalsIgnoreCase(certExt)) {
			truststore = loadP12TrustStore(esCertPath, esCertPassword);
		}
		else if ("crt".equalsIgnoreCase(certExt)) {
			truststore = loadCrtTrustStore(esCertPath);
		}
		
		return truststore;
	}
	
	/**
	 * Method to load a secured trust store from the p12 (or PKCS#12) keystore file for a secured Elasticsearch.
	 *
	 * @param certpath a path of the p12 keystore.
	 * @param certPassword a password for trust store
	 * @throws DataException 
	 */
	private static KeyStore loadP12TrustStore(String certpath, String certPassword) throws DataException {
		if(Report.m_verbose) {
			Report.trace("elasticsearch", "Enter loadP12TrustStore-> certpath" + certpath, null);
		}
		
		KeyStore truststore;
		try {
			Path trustStorePath = Paths.get(certpath);
			truststore = KeyStore.getInstance("pkcs12");
			try (InputStream is = Files.newInputStream(trustStorePath)) {
				// A null password is loaded as an empty one rather than passed as null.
				if (certPassword==null) {
					certPassword = "";
				}
				truststore.load(is, certPassword.toCharArray());
			}
			
			Report.trace("elasticsearch", "End loadP12TrustStore", null);			
		}
		catch (Exception ex) {
			throw new DataException("Exception while loading truststore when CA certificate is available in a PKCS#12 keystore.", ex);
		}
		
		return truststore;
	}
	
	/**
	 * Method to load a secured trust store from the crt file, which is a PEM encoded X509 certificate, for Elasticsearch.
	 *
	 * @param certpath a path of the crt file.
	 * @throws DataException 
	 */
	private static KeyStore loadCrtTrustStore(String certpath) throws DataException {
		if(Report.m_verbose) {
			Report.trace("elasticsearch", "Enter loadCrtTrustStore-> certpath" + certpath, null);
		}
		
		KeyStore truststore = null;
		try {
			Path caCertificatePath = Paths.get(certpath);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate trustedCa;
			try (InputStream is = Files.newInputStream(caCertificatePath)) {
				trustedCa = factory.generateCertificate(is);
			}
			
			truststore = KeyStore.getInstance("pkcs12");
			// Loading with a null stream creates an empty in-memory store. The single CA
			// certificate is then put into it under the alias ca.
			truststore.load(null, null);
			truststore.setCertificateEntry("ca", trustedCa);
			Report.trace("elasticsearch", "End loadCrtTrustStore", null);		
		}
		catch (Exception ex) {
			throw new DataException("Exception while loading truststore when CA certificate is available as a PEM encoded file.", ex);
		}
		
		return truststore;
	}

	/**
	 * Checks if this Elasticsearch connection is active or not.
	 * 
	 * @return true/false
	 */
	public static boolean isElasticSearchConnectionActive() {
		boolean isConnectionActive = false;
		
		try {
			// send a GET request to the root URI
			ElasticSearchRequest request = new ElasticSearchRequest("GET", "/");
			// Calls the iterator overload directly, so the check does not go through init and
			// cannot recurse into setup.
			ElasticSearchResponse response = performRequest(ElasticSearchNodeManager.getNodes(), request, null);
			// Only a 2xx answer counts. A failure on every node raises a ServiceException, which
			// is logged here and yields false.
			if (response.getResponse().getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
				isConnectionActive = true;
			}
			response.getResponse().close();
		} 
		catch (ServiceException e) {
			Report.error("elasticsearch", "Error while checking if the connection is active.", e);
		}
		
		return isConnectionActive;
	}
	
	/**
	 * Checks if the given Elasticsearch node is active.
	 *
	 * @param elasticSearchNode a {@link ElasticSearchNode}
	 * @return true/false
	 */
	public static boolean isElasticSearchNodeActive(ElasticSearchNode elasticSearchNode) {
		boolean isNodeActive = false;
		
		// Probes only this node's host with a GET on the root, with no failover and no node
		// manager callbacks. Any exception, including one from a null client, yields false.
		try {
			// Send a GET request to / and see for a successful response, 
			Response response = client.target(elasticSearchNode.getHost().toURI())
							        .path("/")
							        .request(MediaType.APPLICATION_JSON_TYPE)
							        .get();
			
			if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
				isNodeActive = true;
			}
			response.close();
		} 
		catch (Exception e) {
			Report.error("elasticsearch", "Error while checking if the node is active.", e);
		} 
		
		return isNodeActive;
	}
	
	/**
	 * Initializes the client if needed and sends the request to the
	 * registered Elasticsearch nodes.
	 *
	 * @param request the request to send
	 * @return the response returned by Elasticsearch
     * @throws ServiceException
	 */
	public static ElasticSearchResponse performRequest(ElasticSearchRequest request) throws ServiceException {
		// init does nothing once initialized, so after the first setup this step costs only a flag
		// check.
		init();
		
		if (!initialized || client == null) {
			throw new ServiceException(LocaleResources.localizeMessage("!csESConnectionClientNotInitialized", null));
		}
					
		// Starts failover from the iterator the node manager returns, with no earlier failures
		// collected.
		return performRequest(ElasticSearchNodeManager.getNodes(), request, null);
	}

	
	/**
	 * Sends a request to the Elasticsearch cluster.
	 * It will try to send the request to the next node of the iterator. 
	 * If there works, the response will be returned.
	 * If not, the request will be re-tried to send to the next node.
	 * If all tries are failed, an exception will be thrown. 
	 *
	 * @param nodeItr the nodes to try
	 * @param request the request to send
	 * @param pastException collects the failures of earlier tries
	 * @return the response returned by Elasticsearch
     * @throws ServiceException
	 */
	private static ElasticSearchResponse performRequest(Iterator<ElasticSearchNode> nodeItr, ElasticSearchRequest request, Exception pastException 
			) throws ServiceException {

		if(Report.m_verbose) {
			Report.trace("elasticsearchex",  "ElasticSearchConnectionClient.performRequest(). Request -> " + request.toString(), pastException);
		}
		
		String method = request.getMethod();
		String endpoint = request.getEndpoint();
		String body = request.getBody();
		Map<String, String> params = request.getParams();

		// The caller must supply an iterator with at least one node; each recursive retry checks
		// hasNext before calling again.
		ElasticSearchNode node = nodeItr.next();
		String nodeUri = node.getHost().toURI();
		Response response = null;
		
		try {
			if (Report.m_verbose) {
				Report.trace("elasticsearch", "Sending Request to " + nodeUri, null);
			}
			
            // The URL is the node host plus the endpoint path, plus one query parameter for each
            // params entry.
            JerseyWebTarget target = client.target(nodeUri);
            target = target.path(endpoint);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    target = target.queryParam(entry.getKey(), entry.getValue());
                }
            }
            
            JerseyInvocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);

            switch (method) {
                case "HEAD" : response = builder.head(); break;
                case "OPTIONS" : response = builder.options(); break;
                case "GET" : response = builder.get(); break;
                case "DELETE" : response = builder.delete(); break;
                // POST and PUT always send a JSON entity, built from null when there is no body.
                case "POST" : response = builder.post((body == null) ? Entity.json(null): Entity.json(body)); break;
                case "PUT" : response = builder.put((body == null) ? Entity.json(null): Entity.json(body)); break;
            }
		} 
		catch (Exception e) {
			Report.error("elasticsearch", "Failed to get response from  " + nodeUri, e);
			// A transport error marks the node failed and adds the error to pastException before
			// the next node is tried. When no node is left, only this error's message is thrown.
			ElasticSearchNodeManager.onFailure(node);
			ElasticSearchUtils.addSuppressedException(pastException, e);
			
			if (nodeItr.hasNext()) {
				//recursive retry
				return performRequest(nodeItr, request, pastException);
			}
			else {
				throw new ServiceException(e.getMessage());
			}
		}

		// For example, a HEAD answered with 404 counts as success and marks the node healthy. A
		// 503 marks the node failed and moves on to the next node. A 400 marks the node healthy
		// but is thrown at once with its body.
		if (isSuccessfulResponse(method, response)) {
			ElasticSearchNodeManager.onResponse(node);
			return new ElasticSearchResponse(node, request, response);
		}
		else if (isRetryResponse(response)) {
			ElasticSearchNodeManager.onFailure(node);
			// Reading the body here consumes it. On the last node, the status code and this
			// exception form the thrown ServiceException.
			Exception ex = new Exception(response.readEntity(String.class));
			ElasticSearchUtils.addSuppressedException(pastException, ex);
			
			if (nodeItr.hasNext()) {
				//recursive retry
				return performRequest(nodeItr, request, pastException);
			}
			else {
				throw new ServiceException(response.getStatusInfo().getStatusCode(), ex);
			}
		}
		else {
			ElasticSearchNodeManager.onResponse(node);
			// the node answered with an error that is not retried; pass its message on
			throw new ServiceException(response.getStatusInfo().getStatusCode(), response.readEntity(String.class));
		}
	}
		

	/**
	 * A request is considered successful by default if it has a 2xx response
	 * code. However query requests to Elasticsearch can also return 404
	 * response when querying a document that doesn't exist. Such type of
	 * requests need to consider 404 as a successful request, but only for
	 * HTTP method HEAD.
	 * 
	 * @param method
	 *            http method
	 * @param response
	 *            http response
	 * @return true/false
	 */
	private static boolean isSuccessfulResponse(String method, Response response) {
		boolean success = false;
		
		if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
			success = true;
		}
		else if ("HEAD".equalsIgnoreCase(method)
				&& (response.getStatusInfo().getStatusCode() == 404)) {
			success = true;
		}
		
		return success;
	}

	/**
	 * A request is considered to be retried if the response code is in the 5xx
	 * range.
	 * 
	 * @param response
	 *            http response
	 * @return true/false
	 */
	private static boolean isRetryResponse(Response response) {
		if (response.getStatusInfo().getFamily() == Response.Status.Family.SERVER_ERROR) {
			return true;
		}
		
		return false;
	}
	
    /**
    * For Version Control
    */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed version string and ignores arg.
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
