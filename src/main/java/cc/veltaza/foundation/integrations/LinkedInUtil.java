package cc.veltaza.foundation.integrations;

/**
 * The LinkedIn member behind an access token, from SOCIAL_API_URL/linkedin/me.
 */
public class LinkedInUtil {

	public static class LinkedInUser {
		public String id;
		public String emailAddress;
		public String firstName;
		public String lastName;
		public String formattedName;
	}

	public static LinkedInUser me(String accessToken) {
		return JsonUtil.fromJson(HttpUtil.me("linkedin", accessToken), LinkedInUser.class);
	}

}
