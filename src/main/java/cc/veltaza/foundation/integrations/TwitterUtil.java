package cc.veltaza.foundation.integrations;

import twitter4j.TwitterObjectFactory;
import twitter4j.User;

/**
 * The Twitter user behind an access token, from SOCIAL_API_URL/twitter/me.
 */
public class TwitterUtil {

	public static User me(String accessToken) {
		String json = HttpUtil.me("twitter", accessToken);
		try {
			return json == null ? null : TwitterObjectFactory.createUser(json);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
