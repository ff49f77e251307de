/*
 * Shared harness for the tests. start brings up Stubs and the server, and request sends HTTP calls
 * to the server. awaitRecord polls the folders under the Stubs directory for a record that
 * contains some text. Every test calls start first, and the started flag makes repeated calls
 * cheap.
 */
package cc.veltaza.platform.test;

import cc.veltaza.platform.ProfoundConfiguration;
import cc.veltaza.platform.ProfoundServer;
import cc.veltaza.stubs.Stubs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the stand-ins and the server once for all tests, with this package's resources added.
 */
public class TestServer {

	/**
	 * Set only after both starts succeed, so a failed start is tried again on the next call;
	 * synchronized keeps concurrent callers from starting twice.
	 */
	static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			Stubs.start(18089);
			// Added before ProfoundServer.start, so the server sees this package's resources when
			// it starts.
			ProfoundConfiguration.servicePackages.add("cc.veltaza.platform.test");
			ProfoundServer.start();
			started = true;
		}
	}

	public static HttpResponse<String> request(String method, String path, String form, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path))
				.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		if (form != null) {
			builder.header("Content-Type", "application/x-www-form-urlencoded");
		}
		// headers alternate names and values; they are passed to the builder only when present.
		if (headers.length > 0) {
			builder.headers(headers);
		}
		return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Waits up to ten seconds for a file in a stand-in's folder that holds the given text and returns its text.
	 */
	public static String awaitRecord(String folder, String text) throws Exception {
		Path dir = Stubs.dir().resolve(folder);
		for (int i = 0; i < 100; i++) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					// The first matching file in listing order is returned, and the listing order
					// is not specified.
					for (Path file : (Iterable<Path>) files::iterator) {
						String record = Files.readString(file);
						if (record.contains(text)) {
							return record;
						}
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nothing with " + text + " reached " + dir);
	}

}
