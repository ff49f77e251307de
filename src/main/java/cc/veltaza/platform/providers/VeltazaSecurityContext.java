/*
 * Holds the user ID resolved from the session token, plus the servlet request, and answers JAX-RS
 * security checks from them. The principal's name is the ID, the roles "loggedIn" and "localhost"
 * are decided locally, and UserUtil decides other roles only for a known user.
 */
package cc.veltaza.platform.providers;

import cc.veltaza.platform.UserUtil;

import java.net.InetAddress;
import java.net.URL;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 	This is the applications implementation of VeltazaSecurityContext, containing information about the currently logged in user
 */
public class VeltazaSecurityContext implements SecurityContext {

	HttpServletRequest httpRequest;

	Long userId = null;

	public VeltazaSecurityContext(Long userId, HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
		this.userId = userId;
	}

	@Override
	public Principal getUserPrincipal() {
		// Without a user there is no principal, so getUserId in services yields null.
		if(userId == null) {
			return null;
		}

		return new Principal() {
	        @Override
	        public String getName() {
	            return userId == null ? null : userId.toString();  // the user ID of the logged in user
	        }
	    };
   	}

	@Override
	public boolean isUserInRole(String role) {
		if(StringUtils.equalsIgnoreCase("loggedIn", role)) {
			return userId != null;
		}
		if(StringUtils.equalsIgnoreCase("localhost", role)) {
			return isLocalhost();
		}

		// Anonymous requests hold no other role, so UserUtil is never queried without an ID.
		return userId == null ? false : UserUtil.isUserInRole(userId, role);
	}

	@Override
	public boolean isSecure() {
		try {
		    // Reads the scheme from the URL rebuilt by the servlet container; a malformed URL
		    // counts as not secure.
		    return "https".equals( new URL(httpRequest.getRequestURL().toString()).getProtocol() );
		} catch( Exception e ) {
		    return false;
		}
	}

	@Override
	public String getAuthenticationScheme() {
    	return "BASIC";
	}

	boolean isLocalhost() {
		try {
			String addressString = httpRequest.getRemoteAddr();
			InetAddress address = InetAddress.getByName(addressString);
			if(address.isAnyLocalAddress() || address.isLoopbackAddress()) {
				return true;
			}

			return "0:0:0:0:0:0:0:1".equals(addressString) || "127.0.0.1".equals(addressString);
		} catch (Exception e) {
			return false;
		}
	}

	String getIpAddress() {
		return StringUtils.defaultIfEmpty(httpRequest.getHeader("X-Forwarded-For"), httpRequest.getRemoteAddr());
	}
}
