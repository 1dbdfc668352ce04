package unnamed;

/**
 * Turns URLs and paths into names that are safe for a single file in a cache folder.
 */
public class FileNameUtil {

	FileNameUtil() {
	}

	/**
	 * Every character other than letters, digits, '.', '-' and '_' becomes '_', so path
	 * separators cannot lead out of the folder.
	 */
	public static String toFileName(final String urlPath) {
		return urlPath.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
