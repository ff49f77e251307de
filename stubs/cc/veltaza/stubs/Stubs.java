/*
 * Stand-ins for the outside services, for local runs and tests: one HTTP server on STUB_PORT
 * (8089) that keeps what it is sent under STUB_DIR (stub-data). It serves
 *   /social/{network}/me   sign-in services: the profile in social/{network}/{token}.json, else 404
 *   /mandrill/, /sendgrid  mail services: each message is recorded as mail/{service}-{n}.json;
 *                          SendGrid refuses (400) a message with neither content nor template_id
 *   /spreedly              payment gateway: every transaction is declined (gatewayAnswer)
 *   /s3/{bucket}/{key}     storage: files kept under s3/, served back by GET
 *   /intercom/events       Intercom: each event is recorded as intercom/{n}.json
 */
package cc.veltaza.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class Stubs {

	static final ObjectMapper json = new ObjectMapper();
	static final AtomicInteger counter = new AtomicInteger();

	/**
	 * The gateway's answer to a call (path, transaction); it declines everything.
	 */
	public static BiFunction<String, Map<String, Object>, Map<String, Object>> gatewayAnswer = (path, transaction) -> Map.of(
			"succeeded", false,
			"token", UUID.randomUUID().toString(),
			"message", "Declined by the stand-in gateway",
			"message_key", "messages.transaction_declined");

	public static Path dir() {
		return Paths.get(System.getenv().getOrDefault("STUB_DIR", "stub-data")).toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(System.getenv().getOrDefault("STUB_PORT", "8089")));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/social/", x -> {
			String[] parts = x.getRequestURI().getPath().split("/");
			String token = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery().replaceFirst("^access_token=", "");
			Path profile = file("social", parts[2], token + ".json");
			reply(x, profile != null && Files.exists(profile) ? 200 : 404, profile != null && Files.exists(profile) ? Files.readAllBytes(profile) : new byte[0]);
		});
		server.createContext("/mandrill/", x -> {
			byte[] body = record(x, "mail", "mandrill-");
			List<?> to = (List<?>) ((Map<?, ?>) json.readValue(body, Map.class).get("message")).get("to");
			reply(x, 200, json.writeValueAsBytes(to.stream()
					.map(r -> Map.of("email", ((Map<?, ?>) r).get("email"), "status", "sent", "_id", UUID.randomUUID().toString()))
					.collect(Collectors.toList())));
		});
		server.createContext("/sendgrid/", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			Map<?, ?> mail = json.readValue(body, Map.class);
			if (mail.get("template_id") == null && !(mail.get("content") instanceof List && !((List<?>) mail.get("content")).isEmpty())) {
				reply(x, 400, json.writeValueAsBytes(Map.of("errors", List.of(Map.of("field", "content", "message", "content or template_id is required")))));
				return;
			}
			save("mail", "sendgrid-", body);
			reply(x, 202, new byte[0]);
		});
		server.createContext("/spreedly/", x -> {
			Map<String, Object> transaction = (Map<String, Object>) json.readValue(x.getRequestBody().readAllBytes(), Map.class).get("transaction");
			reply(x, 200, json.writeValueAsBytes(Map.of("transaction", gatewayAnswer.apply(x.getRequestURI().getPath(), transaction))));
		});
		server.createContext("/s3/", x -> {
			Path file = file(x.getRequestURI().getPath().substring(1));
			if (file == null) {
				reply(x, 400, new byte[0]);
			} else if ("PUT".equals(x.getRequestMethod())) {
				Files.createDirectories(file.getParent());
				Files.write(file, x.getRequestBody().readAllBytes());
				reply(x, 200, new byte[0]);
			} else if ("DELETE".equals(x.getRequestMethod())) {
				Files.deleteIfExists(file);
				reply(x, 204, null);
			} else {
				reply(x, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
			}
		});
		server.createContext("/intercom/", x -> {
			record(x, "intercom", "");
			reply(x, 202, new byte[0]);
		});
		server.start();
		return server;
	}

	/**
	 * A file under STUB_DIR, or null for a path that would leave it.
	 */
	static Path file(String... names) {
		Path path = dir().resolve(Paths.get("", names)).normalize();
		return path.startsWith(dir()) ? path : null;
	}

	static byte[] record(HttpExchange x, String folder, String prefix) throws IOException {
		return save(folder, prefix, x.getRequestBody().readAllBytes());
	}

	static byte[] save(String folder, String prefix, byte[] body) throws IOException {
		Path file = file(folder, prefix + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".json");
		Files.createDirectories(file.getParent());
		Files.write(file, body);
		return body;
	}

	static void reply(HttpExchange x, int status, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			x.getResponseBody().write(body);
		}
		x.close();
	}

}
