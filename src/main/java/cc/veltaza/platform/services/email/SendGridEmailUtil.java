/*
 * Builds a SendGrid request from an Email and reports whether SendGrid accepted it. Each to, cc,
 * bcc and recipients entry becomes its own personalization carrying a copy of the shared
 * variables. One message therefore fans out per address rather than listing all addresses
 * together.
 */
package cc.veltaza.platform.services.email;

import cc.veltaza.foundation.integrations.SendGridUtil;
import cc.veltaza.platform.ProfoundConfiguration;
import cc.veltaza.sendgrid.model.SendGridEmail;
import cc.veltaza.sendgrid.model.SendGridEmail.SendGridEmailAddress;
import cc.veltaza.sendgrid.model.SendGridEmail.SendGridEmailAttachments;
import cc.veltaza.sendgrid.model.SendGridEmail.SendGridPersonalization;
import cc.veltaza.sendgrid.model.SendGridResponse;

public class SendGridEmailUtil {
  static {
    SendGridUtil.setVariableWrappers(ProfoundConfiguration.systemEmails.variablePrefix,
        ProfoundConfiguration.systemEmails.variableSuffix);
  }

  public static boolean isAvailable() {
    return SendGridUtil.isAvailable();
  }

  public static boolean send(Email email) {
    SendGridEmail sge = new SendGridEmail();
    sge.subject = email.subject;
    sge.html = email.body;
    sge.templateId = email.templateId;

    // Set the from email address
    if (email.from != null) {
      // from stays unset when the Email has no sender; sendInForeground normally fills it in
      // first.
      sge.from = new SendGridEmailAddress(email.from.address, email.from.name);
    }
    if (email.replyTo != null) {
      sge.replyTo = new SendGridEmailAddress(email.replyTo.address, email.replyTo.name);
    }
    // For example, a to address plus two cc addresses yields three personalizations, each with its
    // own copy of the variables.
    if (email.to != null) {
      SendGridPersonalization personalization = new SendGridPersonalization();
      personalization.to.add(new SendGridEmailAddress(email.to.address, email.to.name));
      personalization.substitutions.putAll(email.variables);
      sge.personalizations.add(personalization);
    }

    for (EmailAddress address : email.cc) {
      SendGridPersonalization personalization = new SendGridPersonalization();
      personalization.cc.add(new SendGridEmailAddress(address.address, address.name));
      personalization.substitutions.putAll(email.variables);
      sge.personalizations.add(personalization);
    }

    for (EmailAddress address : email.bcc) {
      SendGridPersonalization personalization = new SendGridPersonalization();
      personalization.bcc.add(new SendGridEmailAddress(address.address, address.name));
      personalization.substitutions.putAll(email.variables);
      sge.personalizations.add(personalization);
    }

    // Recipient values are applied after the shared ones and override any matching keys.
    for (Email.EmailRecipient recipient : email.recipients) {
      SendGridPersonalization personalization = new SendGridPersonalization();
      personalization.to.add(new SendGridEmailAddress(recipient.address.address,
          recipient.address.name));
      personalization.substitutions.putAll(email.variables);
      personalization.substitutions.putAll(recipient.variables);
      sge.personalizations.add(personalization);
    }

    for (EmailAttachment attachment : email.attachments) {
      SendGridEmailAttachments sgAttachment = new SendGridEmailAttachments();
      // The raw bytes go to addContent unchanged by this code, and the MIME type and file name are
      // copied across.
      sgAttachment.addContent(attachment.data);
      sgAttachment.type = attachment.mimeType;
      sgAttachment.filename = attachment.name;
      sge.attachments.add(sgAttachment);
    }

    // The result is the response's success flag, not the response itself.
    SendGridResponse response = SendGridUtil.send(sge);
    return response.success;
  }
}
