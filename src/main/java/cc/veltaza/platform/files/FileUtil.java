package cc.veltaza.platform.files;

import cc.veltaza.foundation.integrations.AmazonS3Util;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.VeltazaUser;
import cc.veltaza.platform.services.files.UploadedFile;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	// Store a file in the specific directory (folder) and filename in the global scope
	public static String put(String folder, UploadedFile file) {
		return put(null, null, folder, file, true);
	}

	// Store a file in the specific directory (folder) and filename in the scope of the given user
	public static String put(VeltazaUser user, String folder, UploadedFile file) {
		return put(null, user, folder, file);
	}

	// Store a file in the specific directory (folder) and filename in the scope of the given organization
	public static String put(Long organizationId, String folder, UploadedFile file) {
		return put(organizationId, null, folder, file, true);
	}

	// Store a file in the specific directory (folder) and filename in the given organization and user scope
	public static String put(Long organizationId, VeltazaUser user, String folder, UploadedFile file) {
		return put(organizationId, user == null ? null : user.id, folder, file, true);
	}

	// Store a file in the specific directory (folder) and filename in the given organization and user scope
	public static String put(Long organizationId, Long userId, String folder, UploadedFile file, boolean unique) {
		if(!ok(file)) {
			return null;
		}

		String name = getFilename(folder, file.name, unique);
		String filename = getFilename(organizationId, userId, name);

		return put(filename, file.data, file.mimeType);
	}

	// Store a file at the specific path
	public static String put(String filename, byte[] data, String mimeType) {
		return AmazonS3Util.put(filename, data, mimeType, true, true);
	}

	// Replace a file
	public static String replace(String filename, UploadedFile file) {
		if(!ok(file)) {
			return null;
		}

		return replace(filename, file.data, file.mimeType);
	}

	// Replace a file
	public static String replace(String filename, byte[] data, String mimeType) {
		if(isHosted(filename)) {
			return put(filename, data, mimeType);
		}
		log.warn("Asked to replace non-hosted file " + filename);
		return null;
	}

	// Remove a file
	public static void remove(String filename) {
		if(!isHosted(filename)) {
			log.warn("Asked to remove non-hosted file " + filename);
		}
		AmazonS3Util.remove(filename);
	}

	public static boolean isHosted(String filename) {
		if(StringUtils.isBlank(filename)) {
			return false;
		}

		return AmazonS3Util.isBucketResource(filename);
	}

	// Change a filename's suffix
	public static String changeSuffix(String in, String suffix) {
		if(StringUtils.isBlank(in) || StringUtils.isBlank(suffix)) {
			return in;
		}

		if(!StringUtils.contains(in, ".")) {
			return StringUtils.trimToEmpty(in) + "." + StringUtils.trimToEmpty(suffix);
		}

		return StringUtils.removeEnd(in, StringUtils.substringAfterLast(in, ".")) + suffix;
	}

	// Build a top level filename
	static String getFilename(String folder, String name, boolean unique) {
		if(StringUtils.isBlank(folder)) {
			return name;
		}

		if(StringUtils.isBlank(name)) {
			return folder;
		}

		folder = StringUtils.removeEnd(StringUtils.trim(folder), "/");
		name = StringUtils.removeStart(StringUtils.trim(name), "/");

		if(!unique) {
			return folder + "/" + name;
		}
		return folder + "/" + name + "/" + System.currentTimeMillis() + "/" + name;
	}

	// Build a scoped filename
	static String getFilename(Long organizationId, Long userId, String filename) {
		if(!StringUtils.startsWith(filename, "/")) {
			filename = "/" + filename;
		}

		if(organizationId == null && userId == null) {
			return "/g" + filename;
		}

		if(organizationId == null) {
			return "/u/" + KeyUtil.toString(userId) + filename;
		}

		if(userId == null) {
			return "/o/" + KeyUtil.toString(organizationId) + filename;
		}

		return "/ou/" + KeyUtil.toString(organizationId) + KeyUtil.toString(userId) + filename;
	}

	// Validate a file
	static boolean ok(UploadedFile file) {
		if(file == null) {
			return false;
		}

		if(file.data == null || file.data.length == 0) {
			return false;
		}

		if(StringUtils.isBlank(file.mimeType)) {
			return false;
		}

		return true;
	}

	final static Logger				log									= LoggerFactory.getLogger(FileUtil.class);
}
