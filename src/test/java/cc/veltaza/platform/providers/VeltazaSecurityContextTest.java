/*
 * Checks that the localhost role is decided by the request's peer address, not by a forwarded-for
 * value.
 */
package cc.veltaza.platform.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class VeltazaSecurityContextTest {

	/**
	 * The proxy returns the peer address for getRemoteAddr and the forwarded value for every other
	 * request method.
	 */
	static VeltazaSecurityContext from(String remoteAddress, String forwardedFor) {
		return new VeltazaSecurityContext(null, (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? remoteAddress : forwardedFor));
	}

	@Test
	public void onlyALoopbackPeerIsLocalhost() {
		assertTrue(from("127.0.0.1", null).isUserInRole("localhost"));
		assertFalse(from("192.0.2.7", "127.0.0.1").isUserInRole("localhost"));
	}

}
