package cc.veltaza.foundation.integrations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	public static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);

	public static String toJson(Object o) {
		try {
			return o == null ? null : mapper.writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T fromJson(String json, TypeReference<T> type) {
		try {
			return json == null ? null : mapper.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T fromJson(String json, Class<T> type) {
		try {
			return json == null ? null : mapper.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
