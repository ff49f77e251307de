/*
 * Holds the outcome of a login attempt and the social profiles fetched during it, from which
 * first, last and full names are derived. Each name getter checks the providers in a fixed order
 * and returns the first usable value. The profile objects are excluded from XML binding.
 */
package cc.veltaza.platform.services.login;

import cc.veltaza.foundation.integrations.LinkedInUtil;
import cc.veltaza.foundation.model.Pojo;

import com.google.api.services.plus.model.Person;
import com.restfb.types.User;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationResponse extends Pojo {
  public boolean success;
  public String sessionToken;
  public String message;

  public static AuthenticationResponse success(String sessionToken) {
    AuthenticationResponse response = new AuthenticationResponse();
    response.success = true;
    response.sessionToken = sessionToken;
    return response;
  }

  public static AuthenticationResponse failure(String message) {
    AuthenticationResponse response = new AuthenticationResponse();
    response.success = false;
    response.message = message;
    return response;
  }

  @XmlTransient
  public LinkedInUtil.LinkedInUser linkedInUser = null;

  @XmlTransient
  public User facebookUser = null;

  @XmlTransient
  public Person googleUser = null;

  @XmlTransient
  public twitter4j.User twitterUser = null;

  @XmlTransient
  public String getFirstName() {
    // The order is Facebook, Google, Twitter, then LinkedIn. The first provider present decides
    // even when its value is null; for example, a Google profile with a name but no given name
    // returns null.
    if (facebookUser != null && facebookUser.getFirstName() != null) {
      return facebookUser.getFirstName();
    }
    if (googleUser != null && googleUser.getName() != null) {
      return googleUser.getName().getGivenName();
    }
    if (twitterUser != null && StringUtils.isNotBlank(twitterUser.getName())) {
      // The Twitter name is split at the first space: "Ann Lee Smith" gives "Ann" here and "Lee
      // Smith" as the last name, while a single word like "Ann" gives null for both.
      String arr[] = twitterUser.getName().split(" ", 2);
      return arr.length == 2 ? arr[0] : null;
    }
    if (linkedInUser != null) {
      // A LinkedIn name is used only when formattedName is set.
      if (linkedInUser.formattedName != null) {
        return linkedInUser.firstName;
      }
    }
    return null;
  }

  @XmlTransient
  public String getLastName() {
    if (facebookUser != null && facebookUser.getLastName() != null) {
      return facebookUser.getLastName();
    }
    if (googleUser != null && googleUser.getName() != null) {
      return googleUser.getName().getFamilyName();
    }
    if (twitterUser != null && StringUtils.isNotBlank(twitterUser.getName())) {
      String arr[] = twitterUser.getName().split(" ", 2);
      return arr.length == 2 ? arr[1] : null;
    }
    if (linkedInUser != null) {
      if (linkedInUser.formattedName != null) {
        return linkedInUser.lastName;
      }
    }
    return null;
  }

  @XmlTransient
  public String getName() {
    String name = null;
    // The full name uses a different order: LinkedIn, Google, Facebook, then Twitter.
    if (name == null && linkedInUser != null) {
      if (linkedInUser.formattedName != null) {
        name = linkedInUser.formattedName;
      }
    }
    if (name == null && googleUser != null && googleUser.getName() != null) {
      name = googleUser.getName().getFormatted();
    }
    if (name == null && facebookUser != null && facebookUser.getName() != null) {
      name = facebookUser.getName();
    }
    if (name == null && twitterUser != null) {
      name = twitterUser.getName();
    }

    // Returns null when the full name only repeats the first and last names: first "Ann", last
    // "Lee" and name "Ann Lee" give null, so only a name that adds something is returned.
    if (StringUtils.equals(getFirstName() + " " + getLastName(), name)) {
      return null;
    } else {
      return name;
    }
  }
}
