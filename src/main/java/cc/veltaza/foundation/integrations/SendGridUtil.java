package cc.veltaza.foundation.integrations;

import cc.veltaza.sendgrid.model.SendGridEmail;
import cc.veltaza.sendgrid.model.SendGridResponse;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SendGrid's mail send call, with SENDGRID_API_KEY, at SENDGRID_URL when it is set.
 */
public class SendGridUtil {

	public static String variablePrefix = "";
	public static String variableSuffix = "";

	public static void setVariableWrappers(String prefix, String suffix) {
		variablePrefix = prefix;
		variableSuffix = suffix;
	}

	public static boolean isAvailable() {
		return StringUtils.isNotBlank(System.getenv("SENDGRID_API_KEY"));
	}

	/**
	 * Each substitution name is sent wrapped, e.g. name as *|name|*.
	 */
	public static SendGridResponse send(SendGridEmail email) {
		for (SendGridEmail.SendGridPersonalization personalization : email.personalizations) {
			Map<String, String> wrapped = new HashMap<>();
			personalization.substitutions.forEach((k, v) -> wrapped.put(variablePrefix + k + variableSuffix, v));
			personalization.substitutions = wrapped;
		}
		HttpResponse<String> http = HttpUtil.send("POST",
				StringUtils.defaultIfBlank(System.getenv("SENDGRID_URL"), "https://api.sendgrid.com") + "/v3/mail/send",
				JsonUtil.toJson(email).getBytes(java.nio.charset.StandardCharsets.UTF_8),
				"Authorization", "Bearer " + System.getenv("SENDGRID_API_KEY"), "Content-Type", "application/json");
		SendGridResponse response = new SendGridResponse();
		response.success = http.statusCode() / 100 == 2;
		response.message = http.body();
		return response;
	}

}
