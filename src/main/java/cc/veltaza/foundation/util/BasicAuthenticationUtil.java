package cc.veltaza.foundation.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the user name and password of an "Authorization: Basic ..." header.
 */
public class BasicAuthenticationUtil {

	public static class BasicIdentification {

		String username;
		String password;

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * Null when the request has no readable Basic header.
	 */
	public static BasicIdentification getIdentification(ContainerRequestContext requestContext) {
		String header = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (!StringUtils.startsWithIgnoreCase(header, "Basic ")) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		BasicIdentification identification = new BasicIdentification();
		identification.username = StringUtils.substringBefore(decoded, ":");
		identification.password = decoded.contains(":") ? StringUtils.substringAfter(decoded, ":") : null;
		return identification;
	}

}
