/*
 * Base for JSON resources, exposing the caller's identity and request details from the injected
 * JAX-RS context. getUserId reads the principal set by SecurityContextFilter. getUser loads the
 * full user once per service instance and records last-seen data. The static block registers the
 * Pusher rule that limits user-named channels to their owner.
 */
package cc.veltaza.platform.services;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.PusherAuthenticationUtil;
import cc.veltaza.platform.UserUtil;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdbi.v3.core.Handle;

@Produces({ "application/json" })
@Consumes({ "application/json" })
public abstract class VeltazaService<U extends VeltazaUser> extends Pojo {

	@Context
	SecurityContext securityContext;
	U user = null;
	@Context
	ContainerRequestContext requestContext;
	@Context
	HttpServletRequest request;

	static {
		// Runs once when the class loads, so the handler is registered before any subclass
		// instance, such as PusherWebhook, authenticates a channel.
		PusherAuthenticationUtil.setPrivateAuthenticationHandler(new PusherAuthenticationUtil.PusherAuthenticationHandler() {

			@Override
			public boolean process(PusherAuthenticationUtil.PusherAuthenticationRequest authenticationRequest) {

				// A channel naming a user ("user-<key>-...") may only be subscribed to by that same user
				String userKey = StringUtils.substringBetween(authenticationRequest.channelId, "user-", "-");
				// Example: the channel "private-user-abc-feed" yields "abc" and is allowed only if
				// the caller's ID converts to "abc"; channels with no such match pass.
				if(userKey != null && !StringUtils.equals(userKey, KeyUtil.toString(authenticationRequest.userId))) {
					return false;
				}

				return true;
			}
		});
	}

	public U getUser() {
		if(user == null) {
			// The user is cached in the user field; a null result is not cached, so the lookup and
			// the last-seen update repeat on the next call.
			user = DatabaseUtil.get(new DatabaseUtil.ItemReturn<U>() {

				@Override
				public U process(Handle h) {
					user = UserUtil.getVeltazaUser(h, getUserId());

					UserUtil.updateLastSeen(h, getUserId(), getIpAddress());

					return user;
				}
			});
		}
		return user;
	}
	public Long getUserId() {
		if(securityContext == null) {
			return null;
		}

		Principal principal = securityContext.getUserPrincipal();
		if(principal == null) {
			return null;
		}

		// The principal name is the decimal user ID; createLong would throw on a non-numeric name.
		return NumberUtils.createLong(principal.getName());
	}

	public Boolean isCurrentUser(String userKey) {
		if(userKey == null) {
			return false;
		}

		Long currentUserId = getUserId();
		return userKey.equals(KeyUtil.toString(currentUserId));
	}

	public String getIpAddress() {
		return StringUtils.defaultIfEmpty(requestContext.getHeaderString("X-Forwarded-For"), request.getRemoteAddr());
	}

	public String getSessionToken() {
		Object o = requestContext.getProperty("sessionToken");
		return o == null ? null : o.toString();
	}

	public String getReferrer() {
		return requestContext.getHeaders().getFirst("Referer");
	}

	public String getUrl() {
		return requestContext.getUriInfo().getRequestUri().toString();
	}
}
