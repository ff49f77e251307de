package cc.veltaza.foundation.integrations;

import org.apache.commons.lang3.StringUtils;

/**
 * Files in the S3 bucket at S3_URL, written and removed by HTTP PUT and DELETE.
 */
public class AmazonS3Util {

	static String bucketUrl() {
		return StringUtils.removeEnd(System.getenv("S3_URL"), "/");
	}

	public static boolean isBucketResource(String url) {
		return bucketUrl() != null && StringUtils.startsWith(url, bucketUrl() + "/");
	}

	/**
	 * A path, or a URL in the bucket, as the bucket URL of the file.
	 */
	static String toUrl(String filename) {
		String path = StringUtils.removeStart(filename, bucketUrl());
		return bucketUrl() + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * Stores the file and returns its URL; publicRead lets anyone read it, cacheable lets clients
	 * keep it for a year.
	 */
	public static String put(String filename, byte[] data, String mimeType, boolean publicRead, boolean cacheable) {
		String url = toUrl(filename);
		int status = HttpUtil.send("PUT", url, data, "Content-Type", mimeType,
				"x-amz-acl", publicRead ? "public-read" : "private",
				"Cache-Control", cacheable ? "max-age=31536000" : "no-cache").statusCode();
		if (status / 100 != 2) {
			throw new IllegalStateException("Storing " + url + " failed with " + status);
		}
		return url;
	}

	public static void remove(String filename) {
		HttpUtil.send("DELETE", toUrl(filename), null);
	}

}
