package cc.veltaza.foundation.integrations;

import com.restfb.DefaultJsonMapper;
import com.restfb.types.User;

/**
 * The Facebook user behind an access token, from SOCIAL_API_URL/facebook/me.
 */
public class FacebookUtil {

	public static User me(String accessToken) {
		String json = HttpUtil.me("facebook", accessToken);
		return json == null ? null : new DefaultJsonMapper().toJavaObject(json, User.class);
	}

}
