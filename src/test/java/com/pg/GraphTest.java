/*
 * Checks that Graph's singleton provides a Graph SDK client that finds a user by mail, and an
 * OkHttp client that fetches that user's drive with status 200. The drive directory is created
 * under the test data first, so the user has a drive to fetch.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.graph.helper.Graph;

import java.nio.file.Files;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

/**
 * The Graph helper's clients sign in with the configured app and reach Microsoft Graph.
 */
public class GraphTest {

	@Test
	public void clientsSignInAndReachGraph() throws Exception {
		TestEnvironment.context();
		Files.createDirectories(TestEnvironment.msData().resolve("graph-user@contoso.example").resolve("drive"));

		GraphServiceClient<Request> graphClient = Graph.getInstance1().getGraphClient1();
		// $filter together with top(1) returns at most one user; get(0) below throws if none
		// matched.
		List<com.microsoft.graph.models.User> users = graphClient.users()
				.buildRequest(List.of(new QueryOption("$filter", "mail eq 'graph-user@contoso.example'"))).top(1).get()
				.getCurrentPage();
		assertEquals("graph-user@contoso.example", users.get(0).userPrincipalName);

		Request request = new Request.Builder()
				.url("https://graph.microsoft.com/v1.0/users/" + users.get(0).id + "/drive").build();
		// Try-with-resources closes the response, which releases its connection even when an
		// assertion fails.
		try (Response response = Graph.getInstance1().getOkHttpClient().newCall(request).execute()) {
			assertEquals(200, response.code());
			assertTrue(response.body().string().contains("\"id\""));
		}
	}
}
