/*
 * Turns an Email into a Mandrill message and sends it, optionally through a template. The sender
 * must already be set, which sendInForeground ensures.
 */
package cc.veltaza.platform.services.email;

import cc.veltaza.foundation.integrations.MandrillUtil;

import com.microtripit.mandrillapp.lutung.view.MandrillMessage;

import java.util.HashMap;
import java.util.Map;

public class MandrillEmailUtil {
  public static boolean isAvailable() {
    return MandrillUtil.isAvailable();
  }

  public static void send(Email email) {
    MandrillMessage message = MandrillUtil.newMessage(email.subject, email.from.address,
        email.from.name);
    message.setHtml(email.body);
    message.setAutoText(true);

    // Makes sure a header map exists so the Reply-To header can be added.
    if (message.getHeaders() == null) {
      message.setHeaders(new HashMap<String, String>());
    }
    if (email.replyTo != null) {
      message.getHeaders().put("Reply-To", email.replyTo.toString());
    }

    if (email.to != null) {
      MandrillUtil.addRecipient(message, email.to.address, email.to.name, email.variables);
    }
    // CC and BCC addresses are added like the main recipient, with the shared variables, and the
    // returned recipient entry is then marked CC or BCC.
    for (EmailAddress address : email.cc) {
      MandrillUtil.addRecipient(message, address.address, address.name, email.variables).setType(
          MandrillMessage.Recipient.Type.CC);
    }
    for (EmailAddress address : email.bcc) {
      MandrillUtil.addRecipient(message, address.address, address.name, email.variables).setType(
          MandrillMessage.Recipient.Type.BCC);
    }
    for (Email.EmailRecipient recipient : email.recipients) {
      // Per-recipient values are copied after the shared ones, so they win on a clash: shared
      // {name=Team} with own {name=Ann} gives name=Ann.
      Map<String, String> map = new HashMap<String, String>();
      map.putAll(email.variables);
      map.putAll(recipient.variables);
      MandrillUtil.addRecipient(message, recipient.address.address, recipient.address.name, map);
    }

    for (EmailAttachment attachment : email.attachments) {
      MandrillUtil.addAttachment(message, attachment.isBinary, attachment.mimeType, attachment.name,
          attachment.data);
    }

    MandrillUtil.send(message, email.templateId);
  }
}
