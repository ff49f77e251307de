/*
 * Answers Pusher channel authorization requests as JAX-RS responses. The channel prefix picks the
 * path: private- channels ask a registered yes-or-no handler, presence- channels ask a handler for
 * the user's presence data, and any other channel is refused. The handlers live in static fields
 * set through the setters, so one registration serves the whole process. On approval the Pusher
 * client signs the socket and channel, and the resulting JSON is returned with status 200.
 */
package cc.veltaza.platform;

import cc.veltaza.foundation.integrations.PusherUtil;
import cc.veltaza.foundation.util.KeyUtil;

import com.pusher.rest.data.PresenceUser;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class PusherAuthenticationUtil {


	public static PusherAuthenticationHandler privateChannelAuthenticator;
	public static PusherPresenceAuthenticationHandler presenceChannelAuthenticator;

	public interface PusherAuthenticationHandler {

		public boolean process(final PusherAuthenticationRequest request);

	}

	public static class PusherAuthenticationRequest {

		public String channelId;
		public Long userId;

	}

	public interface PusherPresenceAuthenticationHandler {

		public Map<String, ? extends Object> process(final PusherAuthenticationRequest request);

	}

	public static void setPrivateAuthenticationHandler(final PusherAuthenticationHandler handler) {

		privateChannelAuthenticator = handler;

	}

	public static void setPresenceAuthenticationHandler(final PusherPresenceAuthenticationHandler handler) {

		presenceChannelAuthenticator = handler;

	}

	public static Response authenticate(
			final String socketId,
			final String channel,
			final Long userId) {

		// StringUtils.startsWith is null-safe, so a null channel falls through to FORBIDDEN, while
		// a channel such as presence-room1 goes to the presence path.
		if (StringUtils.startsWith(channel, "private-")) {

			return authenticatePrivateChannel(socketId, channel, userId);

		} else if (StringUtils.startsWith(channel, "presence-")) {

			return authenticatePresenceChannel(socketId, channel, userId);

		}

		return Response.status(Response.Status.FORBIDDEN).build();

	}

	public static Response authenticatePrivateChannel(
			final String socketId,
			final String channel,
			final Long userId) {

		// Access is refused when the user is missing or no handler is registered, and also when
		// the handler returns false or throws.
		if (userId == null || privateChannelAuthenticator == null) {

			return Response.status(Response.Status.FORBIDDEN).build();

		}

		final PusherAuthenticationRequest request = new PusherAuthenticationRequest();

		request.channelId = channel;
		request.userId = userId;

		try {
			if (!privateChannelAuthenticator.process(request)) {

				return Response.status(Response.Status.FORBIDDEN).build();

			}

		} catch (final Exception e) {

			return Response.status(Response.Status.FORBIDDEN).build();

		}

		final String json = PusherUtil.getPusher().authenticate(socketId, channel);

		return Response.ok(json, "application/json").build();

	}

	public static Response authenticatePresenceChannel(
			final String socketId,
			final String channel,
			final Long userId) {

		if (userId == null || presenceChannelAuthenticator == null) {

			return Response.status(Response.Status.FORBIDDEN).build();

		}

		final PusherAuthenticationRequest request = new PusherAuthenticationRequest();

		request.channelId = channel;
		request.userId = userId;

		Map<String, ? extends Object> map = null;
		try {
			map = presenceChannelAuthenticator.process(request);
		} catch (final Exception e) {

			return Response.status(Response.Status.FORBIDDEN).build();

		}


		// A null result from the handler means refusal, while an empty map approves the user with
		// no extra info because it is sent as null.
		if (map == null) {

			return Response.status(Response.Status.FORBIDDEN).build();

		}

		if (map.isEmpty()) {

			map = null;

		}

		// The presence user id is the KeyUtil string form of userId.
		final String json = PusherUtil.getPusher().authenticate(socketId, channel, new PresenceUser(KeyUtil.toString(userId), map));

		return Response.ok(json, "application/json").build();

	}

}
