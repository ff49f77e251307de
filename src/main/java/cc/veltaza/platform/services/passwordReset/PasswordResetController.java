/*
 * Runs the password-reset flow in three steps. reset stores a random token in Redis and emails a
 * link that carries it. validate looks that token up and reports the matching user. updatePassword
 * sets the new password and then deletes the token. Tokens sit under "passwordReset:" keys for one
 * day and map to the user id, while a per-address lock key kept for five minutes stops repeat
 * requests. Except when the address is blank, reset answers success whether the address is
 * unknown, locked or served, so the response never shows which addresses have accounts.
 */
package cc.veltaza.platform.services.passwordReset;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.RedisUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.foundation.util.SecureTokenUtil;
import cc.veltaza.foundation.util.UrlUtil;
import cc.veltaza.platform.ProfoundConfiguration;
import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.UserUtil;
import cc.veltaza.platform.services.GenericResponse;
import cc.veltaza.platform.services.email.Email;
import cc.veltaza.platform.services.email.EmailAddress;
import cc.veltaza.platform.services.email.EmailController;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdbi.v3.core.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class PasswordResetController {

  private static Logger log = LoggerFactory.getLogger(PasswordResetController.class);

  /**
   * Initiate a password reset request - return success here does not mean there was a valid email address, for the sake of
   * anti-enumeration
   */
  public static GenericResponse reset(PasswordResetRequest request) {
    // Trimming first means an address made only of spaces becomes empty and is rejected by the
    // blank check.
    request.sanitize();
    if (StringUtils.isBlank(request.emailAddress)){
      throw new VeltazaException(Response.Status.BAD_REQUEST, "Email address is required");
    }

    // A locked address gets the same success as a real send; the lock is written in createToken,
    // so a second request within five minutes sends nothing.
    if (isLocked(request.emailAddress)){
      log.warn("Email address " + request.emailAddress + " is temporarily locked for password resets");
      return GenericResponse.success();
    }

    final Long userId = UserUtil.getUserIdByEmail(request.emailAddress);
    // An unknown address returns success without creating a token or a lock.
    if (userId == null){
      log.warn("Could not find user for email " + request.emailAddress);
      return GenericResponse.success();
    }

    String token = createToken(userId, request.emailAddress);
    // The link base must lie under the public URL; any other base is replaced by the public URL.
    String base = StringUtils.startsWith(request.url, StringUtils.appendIfMissing(ProfoundConfiguration.publicUrl, "/")) ? request.url : ProfoundConfiguration.publicUrl;
    // The token is added as a "token" parameter on the chosen base; a null request URL fails the
    // prefix test and falls back to the public URL.
    String url = UrlUtil.addParameter(base, "token", token);
    sendResetEmail(request.emailAddress, token, url);

    return GenericResponse.success();
  }

  /**
   * Check if the token is valid
   */
  public static PasswordResetValidateResponse validate(String token) {
    PasswordResetValidateResponse response = new PasswordResetValidateResponse();

    // A missing or expired key yields null, which is reported as an invalid token.
    Long userId = validateToken(token);
    if (userId == null) {
      response.success = false;
      response.message = "Invalid token";
    } else {
      response.success = true;
      response.id = KeyUtil.toString(userId);

      final VeltazaUser user = DatabaseUtil.get(new DatabaseUtil.ItemReturn<VeltazaUser>(){
        public VeltazaUser process(Handle h) {
          return UserUtil.getVeltazaUser(h, userId);
        }
      });
      // When the stored name is blank, first and last name are joined with a single space.
      response.name = StringUtils.defaultIfBlank(user.name, user.firstName + " " + user.lastName);
    }

    return response;
  }

  /**
   * Change the password
   */
  public static GenericResponse updatePassword(String token, String password) {
    // The token must still exist in Redis, so a token that has expired or was already used is
    // refused here.
    Long userId = validateToken(token);
    if (userId == null){
      return GenericResponse.failure("Invalid token");
    }

    UserUtil.setPassword(userId, password);
    // The token is deleted only after the password is set, which makes it single-use; if
    // setPassword throws, the token stays valid.
    removeToken(token);

    return GenericResponse.success(userId);
  }

  /**
   * Only the existence of the lock key matters, since it is stored with an empty value.
   */
  static boolean isLocked(final String emailAddress) {
    return RedisUtil.execute(new RedisUtil.WithJedis<Boolean>(){
      public Boolean process(Jedis jedis) {
        return jedis.exists("passwordReset:lock:" + emailAddress);
      }
    });
  }

  static String createToken(final Long userId, final String email) {
    final String token = SecureTokenUtil.generateToken(50);

    RedisUtil.jedis(new RedisUtil.WithJedisNull() {
      public void process(Jedis jedis) {
        // One day converts to 86400 seconds.
        Integer ttl = (int) TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
        // The user id is stored as a decimal string, which validateToken parses back.
        jedis.setex("passwordReset:" + token, ttl, userId.toString());

        // Blocks further reset requests for this address for a short time
        ttl = (int) TimeUnit.SECONDS.convert(5, TimeUnit.MINUTES);
        jedis.setex("passwordReset:lock:" + email, ttl, "");
      }
    });

    return token;
  }

  static void removeToken(final String token) {
    RedisUtil.jedis(new RedisUtil.WithJedisNull() {
      public void process(Jedis jedis) {
        jedis.del("passwordReset:" + token);
      }
    });
  }

  static Long validateToken(final String token) {
    return RedisUtil.execute(new RedisUtil.WithJedis<Long>() {
      public Long process(Jedis jedis) {
        String value = jedis.get("passwordReset:" + token);
        // NumberUtils.createLong returns null for a null value, so an absent key gives a null user
        // id.
        return NumberUtils.createLong(value);
      }
    });
  }

  static void sendResetEmail(final String emailAddress, final String token, final String url) {
    log.warn("Sending password reset for address " + emailAddress);

    Email email = new Email();
    email.subject = "Password Reset";
    email.to = new EmailAddress(emailAddress);

    // The dedicated template receives only the raw token, not the built URL.
    if (ProfoundConfiguration.systemEmails.passwordResetTemplate != null){
      email.templateId = ProfoundConfiguration.systemEmails.passwordResetTemplate;
      email.variables.put("token", token);
      EmailController.send(email);
    } else {
      String headline = "Password Reset";
      String body = "<p>You are receiving this because you (or someone else) has requested the reset of this account.</p><"
          + "p>Please click on the following link to continue the process: <br/>" + url + "</p><"
          + "p>If you received this in error you may safely ignore it.  This link will expire shortly.</p>";

      // If neither a dedicated template nor a default template is configured, no email is sent.
      if (ProfoundConfiguration.systemEmails.defaultTemplate != null){
        email.templateId = ProfoundConfiguration.systemEmails.defaultTemplate;
        email.variables.put("headline", headline);
        email.variables.put("body", body);
        EmailController.send(email);
      }
    }

  }

}
