package cc.veltaza.foundation.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class UrlUtil {

	/**
	 * Form-encodes the text as UTF-8; a space becomes "+". Null stays null.
	 */
	public static String encode(String in) {
		return in == null ? null : URLEncoder.encode(in, StandardCharsets.UTF_8);
	}

	/**
	 * The decoded value of the first query parameter with this name, or null.
	 */
	public static String getParameter(String url, String name) {
		String query = StringUtils.substringBefore(StringUtils.substringAfter(url, "?"), "#");
		for (String pair : StringUtils.split(query, '&')) {
			if (name.equals(URLDecoder.decode(StringUtils.substringBefore(pair, "="), StandardCharsets.UTF_8))) {
				return URLDecoder.decode(StringUtils.substringAfter(pair, "="), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * Appends name=value to the query, before any fragment.
	 */
	public static String addParameter(String url, String name, String value) {
		String base = StringUtils.defaultString(url);
		String fragment = base.contains("#") ? "#" + StringUtils.substringAfter(base, "#") : "";
		base = StringUtils.substringBefore(base, "#");
		return base + (base.contains("?") ? "&" : "?") + encode(name) + "=" + encode(value) + fragment;
	}

}
