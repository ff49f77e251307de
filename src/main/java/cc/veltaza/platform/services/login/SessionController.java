/*
 * Handles login and logout on top of AuthenticationController. login either links social accounts
 * to a user who is already signed in, or it authenticates. When authentication fails but a social
 * profile was fetched and configuration allows it, login creates a new user and session. logout
 * removes the session for a non-blank token.
 */
package cc.veltaza.platform.services.login;

import cc.veltaza.foundation.integrations.FacebookUtil;
import cc.veltaza.foundation.integrations.GoogleUtil;
import cc.veltaza.foundation.integrations.LinkedInUtil;
import cc.veltaza.foundation.integrations.TwitterUtil;
import cc.veltaza.platform.ProfoundConfiguration;
import cc.veltaza.platform.SessionUtil;
import cc.veltaza.platform.UserUtil;

import org.apache.commons.lang3.StringUtils;

public class SessionController {
  public static AuthenticationResponse login(AuthenticationRequest request, Long userId,
      String sessionToken) {
    // Both a user id and a session token are needed for the linking path; with only one of them,
    // the request is treated as a fresh login.
    if (userId != null && sessionToken != null) {
      // User is already logged in. Just add the social login.
      return addSocialNetwork(request, userId, sessionToken);
    }

    // Attempt to create a user session using the information provided
    AuthenticationResponse response = AuthenticationController.authenticate(request);

    if (response.success) {
      // Authentication successful
      return response;
    }
    // When account creation is off, the failed response is returned as it is, with its message.
    if (!ProfoundConfiguration.createSocialAccounts) {
      // We're not configured to add a new social account
      return response;
    }

    // A failed email and password login returns a response with no profiles, so it skips this
    // block and reaches the final return.
    if ((response.facebookUser != null || response.googleUser != null
        || response.linkedInUser != null || response.twitterUser != null)) {
      // At least one social network has correctly been authenticated
      // Create the user
      if ((userId = UserUtil.add(request, response)) != null) {
        // If UserUtil.add returns null, the failure response from authenticate is returned
        // instead.
        return AuthenticationResponse.success(SessionUtil.create(userId));
      }
    }

    return response;
  }

  public static void logout(String sessionToken) {
    if (StringUtils.isNotBlank(sessionToken)) {
      SessionUtil.remove(sessionToken);
    }
  }

  /**
   * Fetches the profile for each supplied token and links its id to the user; a token whose lookup
   * returns nothing is skipped. The result always reports success and echoes the existing session
   * token, whatever the lookups found.
   */
  static AuthenticationResponse addSocialNetwork(AuthenticationRequest request, Long userId,
      String sessionToken) {
    AuthenticationResponse response = new AuthenticationResponse();
    if (request.facebookAccessToken != null) {
      response.facebookUser = FacebookUtil.me(request.facebookAccessToken);
      if (response.facebookUser != null) {
        UserUtil.setFacebookId(userId, response.facebookUser.getId());
      }
    }
    if (request.linkedInAccessToken != null) {
      response.linkedInUser = LinkedInUtil.me(request.linkedInAccessToken);
      if (response.linkedInUser != null) {
        UserUtil.setLinkedInId(userId, response.linkedInUser.id);
      }
    }
    if (request.googlePlusAccessToken != null) {
      response.googleUser = GoogleUtil.me(request.googlePlusAccessToken);
      if (response.googleUser != null) {
        UserUtil.setGoogleId(userId, response.googleUser.getId());
      }
    }
    if (request.twitterAccessToken != null) {
      response.twitterUser = TwitterUtil.me(request.twitterAccessToken);
      if (response.twitterUser != null) {
        UserUtil.setTwitterId(userId, response.twitterUser.getId());
      }
    }

    response.success = true;
    response.sessionToken = sessionToken;

    return response;
  }
}
