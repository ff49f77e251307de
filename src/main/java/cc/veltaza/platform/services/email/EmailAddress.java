/*
 * Holds a display name and address and formats them as one mailbox string; the constructors trim
 * each part and turn blank input into null.
 */
package cc.veltaza.platform.services.email;

import cc.veltaza.foundation.model.Pojo;

import org.apache.commons.lang3.StringUtils;

public class EmailAddress extends Pojo {
  public String name;
  public String address;

  public EmailAddress() {
  }

  public EmailAddress(String address, String name) {
    this.address = StringUtils.trimToNull(address);
    this.name = StringUtils.trimToNull(name);
  }

  public EmailAddress(String address) {
    this.address = StringUtils.trimToNull(address);
  }

  @Override
  public String toString() {
    if (StringUtils.isBlank(name) && StringUtils.isBlank(address)) {
      return null;
    } else if (StringUtils.isBlank(name)) {
      return StringUtils.trim(address);
    } else {
      return StringUtils.trim(name) + " <" + StringUtils.trimToEmpty(address) + ">";
    }
  }
}
