/*
 * Tests login, sessions, roles, logout and user removal in each storage service, logging in
 * through a Facebook profile file, and the password reset mail and token flow. All of it runs
 * against the running server. Tests that change shared ProfoundConfiguration fields restore them
 * in finally blocks. A session token is judged valid or not by calling a path that needs a
 * logged-in user.
 */
package cc.veltaza.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.veltaza.platform.ProfoundConfiguration;
import cc.veltaza.platform.ProfoundConfiguration.Storage.Service;
import cc.veltaza.platform.UserUtil;
import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.services.login.AuthenticationRequest;
import cc.veltaza.platform.services.login.AuthenticationResponse;
import cc.veltaza.platform.services.login.SessionController;
import cc.veltaza.platform.services.passwordReset.PasswordResetController;
import cc.veltaza.platform.services.passwordReset.PasswordResetRequest;
import cc.veltaza.stubs.Stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Creates a user with the given correspondence email, sets the password in a separate step and
	 * returns the new id.
	 */
	static Long newUser(String email, String password) {
		VeltazaUser user = new VeltazaUser();
		user.correspondenceEmailAddress = email;
		user.firstName = "Ada";
		Long id = UserUtil.add(user).id;
		UserUtil.setPassword(id, password);
		return id;
	}

	static AuthenticationResponse login(String email, String password) {
		AuthenticationRequest request = new AuthenticationRequest();
		request.emailAddress = email;
		request.password = password;
		return SessionController.login(request, null, null);
	}

	/**
	 * Sends the token as the Basic auth user name with an empty password and returns the HTTP
	 * status, which the checks below expect to be 200 for a live session and 403 otherwise.
	 */
	static int secure(String token) throws Exception {
		String basic = Base64.getEncoder().encodeToString((token + ":").getBytes());
		return TestServer.request("GET", "/test/secure", null, "Authorization", "Basic " + basic).statusCode();
	}

	@Test
	public void loginSessionRolesAndLogoutInBothStores() throws Exception {
		// Both storage choices are global, so they are saved before the loop switches them and
		// restored afterwards.
		Service sessions = ProfoundConfiguration.storage.sessions, roles = ProfoundConfiguration.storage.roles;
		try {
			bothStores();
		} finally {
			ProfoundConfiguration.storage.sessions = sessions;
			ProfoundConfiguration.storage.roles = roles;
		}
	}

	static void bothStores() throws Exception {
		// Runs the same scenario once for each storage service, using that service for both
		// sessions and roles.
		for (Service storage : Service.values()) {
			ProfoundConfiguration.storage.sessions = storage;
			ProfoundConfiguration.storage.roles = storage;
			String email = storage + "-" + System.nanoTime() + "@example.com";
			Long id = newUser(email, "secret");

			assertFalse(login(email, "wrong").success);
			// Login succeeds with the email in upper case and the password padded with spaces, so
			// the email matches regardless of case and the surrounding spaces do not count.
			AuthenticationResponse response = login(email.toUpperCase(), " secret ");
			assertTrue(response.success);
			String token = response.sessionToken;

			assertEquals(200, secure(token));
			// Pusher channel authentication accepts only the private inbox channel whose user id
			// matches the session's user; user 0 gets 403.
			assertEquals(200, TestServer.request("POST", "/webhooks/pusher/authenticate?sessionToken=" + token, "socket_id=1.2&channel_name=private-user-" + id + "-inbox").statusCode());
			assertEquals(403, TestServer.request("POST", "/webhooks/pusher/authenticate?sessionToken=" + token, "socket_id=1.2&channel_name=private-user-0-inbox").statusCode());

			UserUtil.addRole(id, "admin");
			assertTrue(UserUtil.isUserInRole(id, "admin"));
			assertTrue(UserUtil.getUserIdsInRole("admin").contains(id));
			UserUtil.removeRole(id, "admin");
			assertFalse(UserUtil.isUserInRole(id, "admin"));

			// After logout the token is refused in the same way as an unknown one.
			SessionController.logout(token);
			assertEquals(403, secure(token));
			assertEquals(403, secure("unknown"));

			// Removing the user must also clear the email lookup and the roles, and end a session
			// opened before the removal.
			UserUtil.addRole(id, "admin");
			String second = login(email, "secret").sessionToken;
			UserUtil.remove(id);
			assertNull(UserUtil.getUserIdByEmail(email));
			assertTrue(UserUtil.getUserRoles(id).isEmpty());
			assertEquals(403, secure(second));
		}
	}

	@Test
	public void socialTokenLoginCreatesAndFindsTheUser() throws Exception {
		String fbId = "fb" + System.nanoTime();
		// Writes the profile file that Stubs serves for an access token equal to this id.
		Path profile = Stubs.dir().resolve("social/facebook/" + fbId + ".json");
		Files.createDirectories(profile.getParent());
		Files.writeString(profile, "{\"id\":\"" + fbId + "\",\"email\":\"" + fbId + "@example.com\",\"first_name\":\"Grace\",\"last_name\":\"Hopper\",\"name\":\"Grace Hopper\"}");
		AuthenticationRequest request = new AuthenticationRequest();
		request.facebookAccessToken = fbId;
		// The flag is switched on for this login and restored afterwards.
		boolean create = ProfoundConfiguration.createSocialAccounts;
		ProfoundConfiguration.createSocialAccounts = true;
		try {
			assertTrue(SessionController.login(request, null, null).success);
		} finally {
			ProfoundConfiguration.createSocialAccounts = create;
		}
		Long id = UserUtil.getUserIdByFacebookId(fbId);
		assertEquals("Grace", UserUtil.getVeltazaUser(id).firstName);

		// An access token that has no profile file fails to log in.
		AuthenticationRequest unknown = new AuthenticationRequest();
		unknown.facebookAccessToken = "unknown";
		assertFalse(SessionController.login(unknown, null, null).success);

		AuthenticationRequest spaced = new AuthenticationRequest();
		spaced.emailAddress = "spaced-" + fbId + "@example.com";
		spaced.password = " spaced ";
		// A user added through an authentication request with a spaced password can later log in
		// with that same spaced password.
		UserUtil.add(spaced, new AuthenticationResponse());
		assertTrue(login(spaced.emailAddress, " spaced ").success);
	}

	@Test
	public void passwordResetMailsATokenThatSetsTheNewPassword() throws Exception {
		String email = "reset-" + System.nanoTime() + "@example.com";
		Long id = newUser(email, "old-password");
		PasswordResetRequest request = new PasswordResetRequest();
		request.emailAddress = email;
		// Two users ask for resets with different URLs; the second URL's host must not show up in
		// that user's mail.
		request.url = "https://app.example/reset";
		PasswordResetRequest elsewhere = new PasswordResetRequest();
		elsewhere.emailAddress = email.replace("@", "-elsewhere@");
		newUser(elsewhere.emailAddress, "old-password");
		elsewhere.url = "https://app.example.other/reset";
		String template = ProfoundConfiguration.systemEmails.defaultTemplate;
		// The reset mails use the default template during both requests, and the previous template
		// is restored afterwards.
		ProfoundConfiguration.systemEmails.defaultTemplate = "default";
		try {
			assertTrue(PasswordResetController.reset(request).success);
			assertTrue(PasswordResetController.reset(elsewhere).success);
		} finally {
			ProfoundConfiguration.systemEmails.defaultTemplate = template;
		}
		String mail = TestServer.awaitRecord("mail", email);
		assertTrue(mail.contains("https://app.example/reset?token"));
		assertFalse(TestServer.awaitRecord("mail", elsewhere.emailAddress).contains("app.example.other"));
		Matcher m = Pattern.compile("token(?:=|\\\\u003d)([A-Za-z0-9]{50})").matcher(mail);
		assertTrue(m.find());
		String token = m.group(1);

		// A valid token validates and sets the new password once; reusing it fails, the old
		// password stops working and the new one logs in.
		assertTrue(PasswordResetController.validate(token).success);
		assertFalse(PasswordResetController.validate("bad").success);
		assertTrue(PasswordResetController.updatePassword(token, "new-password").success);
		assertFalse(PasswordResetController.updatePassword(token, "again").success);
		assertFalse(login(email, "old-password").success);
		assertNotNull(login(email, "new-password").sessionToken);
		assertEquals(id, UserUtil.getUserIdByPassword(email, "new-password"));
	}

}
