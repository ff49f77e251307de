package cc.veltaza.foundation.integrations;

import com.pusher.rest.Pusher;

/**
 * The Pusher client for PUSHER_URL (http://key:secret@host/apps/id).
 */
public class PusherUtil {

	private static Pusher pusher;

	public static synchronized Pusher getPusher() {
		if (pusher == null) {
			pusher = new Pusher(System.getenv("PUSHER_URL"));
		}
		return pusher;
	}

}
