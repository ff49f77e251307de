package cc.veltaza.platform.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void pusherAuthenticationIsServedAndRefusesWithoutSession() throws Exception {
		TestServer.start();
		assertEquals(403, TestServer.request("POST", "/webhooks/pusher/authenticate", "socket_id=1.2&channel_name=private-x").statusCode());
	}

}
