package cc.veltaza.foundation.integrations;

import io.intercom.api.Event;
import io.intercom.api.Intercom;

import java.net.URI;

/**
 * Sends events to Intercom with INTERCOM_TOKEN, at INTERCOM_URL when it is set.
 */
public class IntercomUtil {

	public static void create(Event event) {
		Intercom.setToken(System.getenv("INTERCOM_TOKEN"));
		if (System.getenv("INTERCOM_URL") != null) {
			Intercom.setApiBaseURI(URI.create(System.getenv("INTERCOM_URL")));
		}
		Event.create(event);
	}

}
