/*
 * Carries the login credentials, profile names and social access tokens sent by a client.
 */
package cc.veltaza.platform.services.login;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationRequest {
  public String emailAddress;
  public String password;

  public String firstName;
  public String lastName;
  public String name;

  public String facebookAccessToken;
  public String linkedInAccessToken;
  public String twitterAccessToken;
  public String googlePlusAccessToken;

  public String additionalFields;

  /**
   * Trims the email, password and four tokens to null so blank values count as absent. Callers
   * test these fields only for null, so this must run before they are read. Name fields and
   * additionalFields are left as given.
   */
  void sanitize() {
    this.emailAddress = StringUtils.trimToNull(emailAddress);
    this.password = StringUtils.trimToNull(password);

    this.facebookAccessToken = StringUtils.trimToNull(facebookAccessToken);
    this.linkedInAccessToken = StringUtils.trimToNull(linkedInAccessToken);
    this.googlePlusAccessToken = StringUtils.trimToNull(googlePlusAccessToken);
    this.twitterAccessToken = StringUtils.trimToNull(twitterAccessToken);
  }
}
