package cc.veltaza.foundation.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns numeric row ids into the string keys used outside the server, and back.
 */
public class KeyUtil {

	public static String toString(Long id) {
		return id == null ? null : id.toString();
	}

	public static Long toId(String key) {
		return StringUtils.isBlank(key) ? null : Long.valueOf(key.trim());
	}

	public static Long toKey(String key) {
		return toId(key);
	}

}
