/*
 * Tests FileUtil against the storage endpoint that Stubs serves once TestServer has started. The
 * tests cover uploading, replacing in place, removing, returning null for empty input, recognizing
 * hosted URLs and changing file suffixes.
 */
package cc.veltaza.platform.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.veltaza.platform.services.files.UploadedFile;
import cc.veltaza.platform.test.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class FileUtilTest {

	/**
	 * Builds an upload named notes.txt; null text gives null data, which covers the empty-input
	 * case.
	 */
	static UploadedFile file(String text, String mimeType) {
		UploadedFile file = new UploadedFile();
		file.name = "notes.txt";
		file.data = text == null ? null : text.getBytes();
		file.mimeType = mimeType;
		return file;
	}

	static HttpResponse<String> get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void fileIsPutReplacedAndRemoved() throws Exception {
		TestServer.start();
		String url = FileUtil.put(12L, "docs", file("first", "text/plain"));
		// The URL holds the id 12 and the folder docs, then a varying segment, then the file name
		// again, so only its start and end can be checked.
		assertTrue(url, url.startsWith("http://localhost:18089/s3/test-bucket/o/12/docs/notes.txt/") && url.endsWith("/notes.txt"));
		assertEquals("first", get(url).body());

		// replace is expected to return the same URL while the content behind it changes.
		assertEquals(url, FileUtil.replace(url, file("second", "text/plain")));
		assertEquals("second", get(url).body());

		FileUtil.remove(url);
		assertEquals(404, get(url).statusCode());
	}

	@Test
	public void emptyOrForeignFilesAreLeftAlone() {
		assertNull(FileUtil.put("docs", file(null, "text/plain")));
		// A blank mime type is rejected the same way as missing data, with null.
		assertNull(FileUtil.put("docs", file("text", " ")));
		assertNull(FileUtil.replace("https://example.com/a.txt", file("text", "text/plain")));
		assertFalse(FileUtil.isHosted("https://example.com/a.txt"));
		assertFalse(FileUtil.isHosted(""));
		assertTrue(FileUtil.isHosted("http://localhost:18089/s3/test-bucket/g/a.txt"));
	}

	@Test
	public void suffixIsChanged() {
		assertEquals("photo.png", FileUtil.changeSuffix("photo.jpg", "png"));
		assertEquals("archive.tar.zip", FileUtil.changeSuffix("archive.tar.gz", "zip"));
		// Surrounding spaces are trimmed and a name without a suffix gains one; an empty suffix
		// leaves the name unchanged.
		assertEquals("readme.md", FileUtil.changeSuffix(" readme ", "md"));
		assertEquals("photo.jpg", FileUtil.changeSuffix("photo.jpg", ""));
	}

}
