package cc.veltaza.platform.providers;

import cc.veltaza.foundation.util.BasicAuthenticationUtil;
import cc.veltaza.foundation.util.UrlUtil;
import cc.veltaza.platform.SessionUtil;

import java.io.IOException;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

/**
 * 	On every request, we get the session token from the request and look up the user ID (if there is one) and store 
 * 	that in a security context that can be accessed by other resources.
 */
@Provider
@PreMatching
@Priority(1000)
public class SecurityContextFilter implements ContainerRequestFilter {

	@Context
	private HttpServletRequest httpRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		String token = getSessionToken(requestContext);
		if(token == null) {
			return;
		}

		requestContext.setProperty("sessionToken", token);

		// The sessionToken value is only really valid if you can get a user ID out of it
		Long userId = SessionUtil.getUserId(token);

		// Add a principal object containing the userId
		requestContext.setSecurityContext(new VeltazaSecurityContext(userId, httpRequest));
	}

	/*
	 * 	Find the session token used to make the request
	 * 
	 * 	See if we can get it from a basic auth header
	 * 	See if we can get it from a request parameter
	 * 	See if we can get it from a request cookie
	 * 	Give up
	 */
	String getSessionToken(ContainerRequestContext requestContext) {
		BasicAuthenticationUtil.BasicIdentification identification = BasicAuthenticationUtil.getIdentification(requestContext);
		if(identification != null && StringUtils.isNotBlank(identification.getUsername())) {
			return identification.getUsername();
		}

		String url = requestContext.getUriInfo().getRequestUri().toString();
		String token = UrlUtil.getParameter(url, "sessionToken");
		if(token != null) {
			return token;
		}
		if(requestContext.getCookies().containsKey("sessionToken")) {
			return requestContext.getCookies().get("sessionToken").getValue();
		}

		return null;
	}
}
