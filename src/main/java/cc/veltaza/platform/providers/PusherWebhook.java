/*
 * Exposes an HTTP endpoint that answers Pusher's authentication callback for private or presence
 * channels. It passes the socket and channel from the form body to PusherAuthenticationUtil,
 * together with the caller's user ID taken from the inherited security context.
 */
package cc.veltaza.platform.providers;

import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.PusherAuthenticationUtil;
import cc.veltaza.platform.services.VeltazaService;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/webhooks/pusher")
@Produces({ "application/json" })
public class PusherWebhook extends VeltazaService<VeltazaUser> {

	@POST
	@Path("/authenticate")
	@Consumes({ "application/x-www-form-urlencoded" })
    @Operation(description = "Pusher calls to request authentication to subscribe to a private or presence channel")
	public Response authenticateProtectedChannel(@FormParam("socket_id") String socketId, @FormParam("channel_name") String channelName) {
		// getUserId returns null when the security context holds no principal, for example when no
		// session token resolved to a user.
		return PusherAuthenticationUtil.authenticate(socketId, channelName, getUserId());
	}
}
