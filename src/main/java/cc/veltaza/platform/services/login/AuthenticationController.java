package cc.veltaza.platform.services.login;

import cc.veltaza.foundation.integrations.FacebookUtil;
import cc.veltaza.foundation.integrations.GoogleUtil;
import cc.veltaza.foundation.integrations.LinkedInUtil;
import cc.veltaza.foundation.integrations.TwitterUtil;
import cc.veltaza.platform.SessionUtil;
import cc.veltaza.platform.UserUtil;

import com.google.api.services.plus.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationController {
  public static AuthenticationResponse authenticate(AuthenticationRequest request) {
    request.sanitize();

    Long userId = null;
    if (request.emailAddress != null && request.password != null) {
      // If an email Address and password is provided, they must match
      userId = UserUtil.getUserIdByPassword(request.emailAddress, request.password);
      if (userId == null) {
        return AuthenticationResponse.failure("Incorrect email address or password");
      } else {
        return AuthenticationResponse.success(SessionUtil.create(userId));
      }
    }

    AuthenticationResponse response = new AuthenticationResponse();
    if (request.facebookAccessToken != null) {
      response.facebookUser = FacebookUtil.me(request.facebookAccessToken);
      if (response.facebookUser != null) {
        userId = UserUtil.getUserIdByFacebookId(response.facebookUser.getId());
        if (userId != null) {
          // User has already logged in with this person's facebook details
          return AuthenticationResponse.success(SessionUtil.create(userId));
        }
      }
    }
    if (request.googlePlusAccessToken != null) {
      response.googleUser = GoogleUtil.me(request.googlePlusAccessToken);
      if (response.googleUser != null) {
        userId = UserUtil.getUserIdByGoogleId(response.googleUser.getId());
        if (userId != null) {
          // User has already logged in with this person's google details
          return AuthenticationResponse.success(SessionUtil.create(userId));
        }
      }
    }
    if (request.twitterAccessToken != null) {
      response.twitterUser = TwitterUtil.me(request.twitterAccessToken);
      if (response.twitterUser != null) {
        userId = UserUtil.getUserIdByTwitterId(response.twitterUser.getId());
        if (userId != null) {
          // User has already logged in with this person's twitter details
          return AuthenticationResponse.success(SessionUtil.create(userId));
        }
      }
    }
    if (request.linkedInAccessToken != null) {
      response.linkedInUser = LinkedInUtil.me(request.linkedInAccessToken);
      if (response.linkedInUser != null) {
        userId = UserUtil.getUserIdByLinkedInId(response.linkedInUser.id);
        if (userId != null) {
          // User has already logged in with this person's linkedin details
          return AuthenticationResponse.success(SessionUtil.create(userId));
        }
      }
    }

    if (response.facebookUser != null) {
      // If we have a facebook user, and there's no password. Check to see if
      // the email address matches any existing users. If it does, update that
      // user with their social network.
      if ((userId = UserUtil.getUserIdByEmail(response.facebookUser.getEmail())) != null) {
        UserUtil.setFacebookId(userId, response.facebookUser.getId());
        return AuthenticationResponse.success(SessionUtil.create(userId));
      } else {
        request.emailAddress = StringUtils.defaultIfBlank(request.emailAddress,
            response.facebookUser.getEmail());
      }
    }
    if (response.googleUser != null) {
      // If we have a google user, and there's no password. Check to see if
      // the email address matches any existing users. If it does, update that
      // user with their social network.
      for (String email : getEmails(response.googleUser)) {
        if ((userId = UserUtil.getUserIdByEmail(email)) != null) {
          UserUtil.setGoogleId(userId, response.googleUser.getId());
          return AuthenticationResponse.success(SessionUtil.create(userId));
        } else {
          request.emailAddress = StringUtils.defaultIfBlank(request.emailAddress, email);
        }
      }
    }
    if (response.linkedInUser != null) {
      // If we have a linkedin user, and there's no password. Check to see if
      // the email address matches any existing users. If it does, update that
      // user with their social network.
      if ((userId = UserUtil.getUserIdByEmail(response.linkedInUser.emailAddress)) != null) {
        UserUtil.setLinkedInId(userId, response.linkedInUser.id);
        return AuthenticationResponse.success(SessionUtil.create(userId));
      } else {
        request.emailAddress = StringUtils.defaultIfBlank(request.emailAddress,
            response.linkedInUser.emailAddress);
      }
    }

    // No user id has matched
    response.success = false;
    if (request.emailAddress != null && request.password != null) {
      response.message = "Email address and password do not match.";
    } else {
      response.message = "Insufficient Authentication information provided";
    }
    return response;
  }

  static List<String> getEmails(Person person) {
    List<String> list = new ArrayList<String>();
    if (person != null && person.getEmails() != null) {
      String account = null;
      for (Person.Emails person_email : person.getEmails()) {
        if (person_email != null && !StringUtils.isBlank(person_email.getValue())) {
          if ("account".equals(person_email.getType())) {
            account = person_email.getValue();
          } else if ("work".equals(person_email.getType())) {
            list.add(0, person_email.getValue());
          } else {
            list.add(person_email.getValue());
          }
        }
      }
      if (account != null) {
        list.remove(account);
        list.add(0, account);
      }
    }
    return list;
  }
}
