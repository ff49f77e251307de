package cc.veltaza.foundation.integrations;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.plus.model.Person;

/**
 * The Google person behind an access token, from SOCIAL_API_URL/google/me.
 */
public class GoogleUtil {

	public static Person me(String accessToken) {
		String json = HttpUtil.me("google", accessToken);
		try {
			return json == null ? null : JacksonFactory.getDefaultInstance().fromString(json, Person.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
