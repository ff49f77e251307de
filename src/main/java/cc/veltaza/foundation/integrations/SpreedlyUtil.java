package cc.veltaza.foundation.integrations;

import cc.veltaza.spreedly.model.SpreedlyTransactionRequest;
import cc.veltaza.spreedly.model.SpreedlyTransactionResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The payment gateway's transaction calls at SPREEDLY_URL; user info in the URL
 * (https://key:secret@host/v1) is sent as Basic authentication.
 */
public class SpreedlyUtil {

	private static final SpreedlyUtil spreedly = new SpreedlyUtil();

	public static SpreedlyUtil getSpreedly() {
		return spreedly;
	}

	public SpreedlyTransactionResponse authorize(SpreedlyTransactionRequest request) {
		return post("/gateways/" + request.gatewayAccountToken + "/authorize.json", request);
	}

	public SpreedlyTransactionResponse capture(SpreedlyTransactionRequest request) {
		return post("/transactions/" + request.referenceTransactionToken + "/capture.json", request);
	}

	public SpreedlyTransactionResponse credit(SpreedlyTransactionRequest request) {
		return post("/transactions/" + request.referenceTransactionToken + "/credit.json", request);
	}

	public SpreedlyTransactionResponse store(SpreedlyTransactionRequest request) {
		return post("/gateways/" + request.gatewayAccountToken + "/store.json", request);
	}

	SpreedlyTransactionResponse post(String path, SpreedlyTransactionRequest request) {
		URI uri = URI.create(StringUtils.defaultIfBlank(System.getenv("SPREEDLY_URL"), "https://core.spreedly.com/v1"));
		String auth = uri.getUserInfo() == null ? "" : Base64.getEncoder().encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8));
		String base = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + uri.getPath();
		String body = HttpUtil.send("POST", base + path, JsonUtil.toJson(Map.of("transaction", request)).getBytes(StandardCharsets.UTF_8),
				"Authorization", "Basic " + auth, "Content-Type", "application/json").body();
		return JsonUtil.mapper.convertValue(JsonUtil.fromJson(body, Map.class).get("transaction"), SpreedlyTransactionResponse.class);
	}

}
