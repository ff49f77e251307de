package cc.veltaza.foundation.integrations;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's name and URL on Heroku, from HEROKU_APP_NAME; null elsewhere.
 */
public class HerokuUtil {

	public static String getAppName() {
		return StringUtils.trimToNull(System.getenv("HEROKU_APP_NAME"));
	}

	public static String getHerokuAppUrl() {
		return getAppName() == null ? null : "https://" + getAppName() + ".herokuapp.com";
	}

}
