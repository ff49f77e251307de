package cc.veltaza.platform.test;

import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.services.VeltazaService;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * A path that only a logged-in user may call, as an application's service would declare it.
 */
@Path("/test/secure")
public class SecureResource extends VeltazaService<VeltazaUser> {

	@GET
	@RolesAllowed("loggedIn")
	public String get() {
		return String.valueOf(getUserId());
	}

}
