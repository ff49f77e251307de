/*
 * Checks that the pusher authentication endpoint answers 403 when no session is given. It also
 * checks that the served OpenAPI description lists that endpoint and the server's own URL.
 */
package cc.veltaza.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class StartTest {

	@Test
	public void pusherAuthenticationIsServedAndRefusesWithoutSession() throws Exception {
		TestServer.start();
		assertEquals(403, TestServer.request("POST", "/webhooks/pusher/authenticate", "socket_id=1.2&channel_name=private-x").statusCode());
	}

	@Test
	public void apiDescriptionListsServicesAndThePlatformUrl() throws Exception {
		TestServer.start();
		HttpResponse<String> description = TestServer.request("GET", "/openapi.json", null);
		assertEquals(200, description.statusCode());
		// The servers entry is matched as exact compact JSON, so any change in its spacing would
		// fail this check.
		assertTrue(description.body(), description.body().contains("\"/webhooks/pusher/authenticate\"")
				&& description.body().contains("\"servers\":[{\"url\":\"http://localhost:18080\"}]"));
	}

}
