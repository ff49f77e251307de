/*
 * Holds the address and the optional link base for a reset request; sanitize trims both.
 */
package cc.veltaza.platform.services.passwordReset;

import cc.veltaza.foundation.model.Pojo;

import org.apache.commons.lang3.StringUtils;

public class PasswordResetRequest extends Pojo {

  public String emailAddress;
  /**
   * This is only used when it starts with the public URL plus "/".
   */
  public String url;

  public void sanitize(){
    this.emailAddress = StringUtils.trim(this.emailAddress);
    this.url = StringUtils.trim(this.url);
  }

}
