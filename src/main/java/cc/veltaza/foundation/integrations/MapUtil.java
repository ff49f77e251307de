package cc.veltaza.foundation.integrations;

import java.util.Map;

/**
 * Typed reads from a map that may itself be null.
 */
public class MapUtil {

	public static String getString(Map<String, Object> map, String key) {
		Object o = map == null ? null : map.get(key);
		return o == null ? null : o.toString();
	}

	public static Long getLong(Map<String, Object> map, String key) {
		Object o = map == null ? null : map.get(key);
		return o == null ? null : o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString());
	}

}
