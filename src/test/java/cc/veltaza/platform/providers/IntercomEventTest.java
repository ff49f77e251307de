/*
 * Checks that an event created through IntercomUtil is written to the intercom record folder with
 * its event name.
 */
package cc.veltaza.platform.providers;

import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.integrations.IntercomUtil;
import cc.veltaza.platform.test.TestServer;

import org.junit.Test;

public class IntercomEventTest {

	@Test
	public void eventReachesIntercom() throws Exception {
		TestServer.start();
		Long userId = System.nanoTime();
		IntercomUtil.create(IntercomEvent.create(userId, IntercomEvent.REQUEST_PASSSWORD_RESET));
		// The id is quoted so the search matches this run's user id and not a longer number that
		// contains it.
		String event = TestServer.awaitRecord("intercom", "\"" + userId + "\"");
		assertTrue(event, event.contains(IntercomEvent.REQUEST_PASSSWORD_RESET));
	}

}
