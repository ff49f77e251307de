package cc.veltaza.foundation.integrations;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The plain HTTP calls that the service integrations make.
 */
class HttpUtil {

	static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Sends the request and returns the response.
	 */
	static HttpResponse<String> send(String method, String url, byte[] body, String... headers) {
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			if (headers.length > 0) {
				builder.headers(headers);
			}
			return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(method + " " + url + " failed", e);
		}
	}

	/**
	 * The profile that a sign-in service returns for an access token, or null when it knows none.
	 */
	static String me(String network, String token) {
		HttpResponse<String> response = send("GET", System.getenv("SOCIAL_API_URL") + "/" + network + "/me?access_token=" + cc.veltaza.foundation.util.UrlUtil.encode(token), null);
		return response.statusCode() == 200 ? response.body() : null;
	}

}
