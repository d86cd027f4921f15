/*
 * Builds Microsoft Graph clients that authenticate with the app's client ID, secret and tenant
 * read from PCHelperConstant. Both builder methods take the same route: if a proxy host is set and
 * the proxy port is non-zero, both the token requests and the Graph calls go through that HTTP
 * proxy; otherwise they connect directly. Each call builds a new credential and client, so later
 * changes to the settings apply to the next call. The only shared state is the lazily created
 * singleton returned by getInstance1.
 */
package com.pg.graph.helper;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class Graph {

	private static Logger logger = LogManager.getLogger(Graph.class);
	
	/**
	 * Holds the lazily created singleton; it stays null until getInstance1 is first called.
	 */
	private static volatile Graph singleInst = null;

	private Graph() {
	}

	// ------- Create Single Instance (thread safe)
	public static synchronized Graph getInstance1() {

		// The method is synchronized, so two threads calling it together cannot both see null and
		// each create an instance.
		if (singleInst == null) {
			singleInst = new Graph();
		}
		return singleInst;
	}

	/**
	 * Returns a GraphServiceClient whose requests carry a bearer token from the client-secret
	 * credential, routed through the configured proxy when there is one.
	 */
	public GraphServiceClient<Request> getGraphClient1() {
		String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;
		// StringUtils.isEmpty is true for null or "", so both a host and a non-zero port are
		// needed for the proxy path. For example, a host with port 0 falls through to a direct
		// connection.
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

			logger.debug("....using proxy latest......");
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()+ "..pwd..." + PCHelperConstant.getProxyPort());
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			 
			logger.debug("....using proxy latest before createDefault 2a with host latest");
			// Proxy options on the credential send the token requests to the authority host
			// through the proxy, separately from the Graph API traffic below.
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			List<String> scopes = new ArrayList<>();
			// With client-secret credentials, the ".default" scope requests the application
			// permissions already granted to the app, not delegated user scopes.
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			OkHttpClient httpClient = null;
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");

			// createDefault builds an OkHttp client with the Graph middleware, including the auth
			// provider. newBuilder copies that setup so the proxy can be added without losing it.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy).build();

			logger.debug("....using proxy latest before createDefault 4");

			// The SDK is given the proxied OkHttp client. Without it, the builder would create its
			// own client that connects directly.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();

			logger.debug("....using proxy latest before createDefault 5");

		} else {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();

			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			// No httpClient is supplied here, so the SDK creates its default client with no proxy.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();
		}
		return graphClient;
	}

	/**
	 * Returns a bare OkHttp client with the Graph auth middleware, for callers that send Graph
	 * requests themselves. On the proxy path it also answers proxy authentication challenges.
	 */
	public OkHttpClient getOkHttpClient() {
		String authorityHost = "https://login.microsoftonline.com";
		
		OkHttpClient httpClient = null;
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			
			// OkHttp calls this when the proxy demands authentication. It retries the same request
			// with a Basic Proxy-Authorization header. The user name and password are read on each
			// challenge, not when the client is built.
			Authenticator proxyAuthenticator = new Authenticator() {
			     @Override public Request authenticate(Route route, Response response) throws IOException {
			         String credential = Credentials.basic(PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword());
			         return response.request().newBuilder()
			             .header("Proxy-Authorization", credential)
			             .build();
			     }
			 };
			 
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
						  
		
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			
			// Same setup as the proxy path above, plus the authenticator, so a proxy that asks for
			// credentials gets them.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(	new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator)
					.build();

	} else {
		
		ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
				.clientId(PCHelperConstant.getMSClientId())
				.clientSecret(PCHelperConstant.getMSClientSecret())
				.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();

		List<String> scopes = new ArrayList<>();
		scopes.add("https://graph.microsoft.com/.default");

		TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential);
		
		httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();
	}
	
	return httpClient;

}
}
