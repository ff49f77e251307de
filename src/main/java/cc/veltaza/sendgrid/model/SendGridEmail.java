package cc.veltaza.sendgrid.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SendGridEmail {
	public String subject;
	@JsonIgnore
	public String html;
	public String templateId;
	public SendGridEmailAddress from;
	public SendGridEmailAddress replyTo;
	public List<SendGridPersonalization> personalizations = new ArrayList<>();
	public List<SendGridEmailAttachments> attachments = new ArrayList<>();

	/**
	 * The html body travels as the mail's text/html content.
	 */
	public List<Map<String, String>> getContent() {
		return html == null ? null : List.of(Map.of("type", "text/html", "value", html));
	}

	public static class SendGridEmailAddress {
		public String email;
		public String name;

		public SendGridEmailAddress() {
		}

		public SendGridEmailAddress(String email, String name) {
			this.email = email;
			this.name = name;
		}
	}

	public static class SendGridEmailAttachments {
		public String content;
		public String type;
		public String filename;

		/**
		 * The content travels base64-encoded.
		 */
		public void addContent(byte[] data) {
			content = data == null ? null : Base64.getEncoder().encodeToString(data);
		}
	}

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public static class SendGridPersonalization {
		public List<SendGridEmailAddress> to = new ArrayList<>();
		public List<SendGridEmailAddress> cc = new ArrayList<>();
		public List<SendGridEmailAddress> bcc = new ArrayList<>();
		public Map<String, String> substitutions = new HashMap<>();
	}
}
