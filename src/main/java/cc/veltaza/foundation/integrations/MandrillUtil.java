package cc.veltaza.foundation.integrations;

import com.microtripit.mandrillapp.lutung.MandrillApi;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Mandrill through lutung, with MANDRILL_API_KEY, at MANDRILL_URL when it is set.
 */
public class MandrillUtil {

	public static boolean isAvailable() {
		return StringUtils.isNotBlank(System.getenv("MANDRILL_API_KEY"));
	}

	static MandrillApi api() {
		return new MandrillApi(System.getenv("MANDRILL_API_KEY"), StringUtils.defaultIfBlank(System.getenv("MANDRILL_URL"), MandrillApi.rootUrl));
	}

	public static MandrillMessage newMessage(String subject, String fromEmail, String fromName) {
		MandrillMessage message = new MandrillMessage();
		message.setSubject(subject);
		message.setFromEmail(fromEmail);
		message.setFromName(fromName);
		message.setTo(new ArrayList<>());
		message.setMergeVars(new ArrayList<>());
		message.setAttachments(new ArrayList<>());
		message.setMerge(true);
		return message;
	}

	/**
	 * Adds a TO recipient with its own merge variables.
	 */
	public static MandrillMessage.Recipient addRecipient(MandrillMessage message, String email, String name, Map<String, String> variables) {
		MandrillMessage.Recipient recipient = new MandrillMessage.Recipient();
		recipient.setEmail(email);
		recipient.setName(name);
		recipient.setType(MandrillMessage.Recipient.Type.TO);
		message.getTo().add(recipient);

		MandrillMessage.MergeVarBucket bucket = new MandrillMessage.MergeVarBucket();
		bucket.setRcpt(email);
		bucket.setVars(variables.entrySet().stream()
				.map(e -> new MandrillMessage.MergeVar(e.getKey(), e.getValue()))
				.toArray(MandrillMessage.MergeVar[]::new));
		message.getMergeVars().add(bucket);
		return recipient;
	}

	public static void addAttachment(MandrillMessage message, boolean isBinary, String mimeType, String name, byte[] data) {
		MandrillMessage.MessageContent content = new MandrillMessage.MessageContent();
		content.setBinary(isBinary);
		content.setType(mimeType);
		content.setName(name);
		content.setContent(isBinary ? Base64.getEncoder().encodeToString(data) : new String(data));
		message.getAttachments().add(content);
	}

	/**
	 * Sends through the template when one is named.
	 */
	public static void send(MandrillMessage message, String templateId) {
		try {
			if (templateId == null) {
				api().messages().send(message, false);
			} else {
				api().messages().sendTemplate(templateId, new HashMap<>(), message, false);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Mandrill could not send " + message.getSubject(), e);
		}
	}

}
