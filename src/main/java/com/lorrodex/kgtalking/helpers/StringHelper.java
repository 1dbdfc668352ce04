package com.lorrodex.kgtalking.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class StringHelper {
	/**
	 * Reads a whole asset as UTF-8 text; null when it cannot be read.
	 */
	public static String loadJSONFromAsset(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			// One read may return fewer bytes than asked, so the loop reads until the buffer is
			// full or the stream ends.
			byte[] buffer = new byte[is.available()];
			int read = 0;
			while (read < buffer.length) {
				int n = is.read(buffer, read, buffer.length - read);
				if (n < 0)
					break;
				read += n;
			}
			is.close();
			// Only the bytes actually read are decoded.
			return new String(buffer, 0, read, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * current of max as a whole percent, e.g. 512 of 2048 gives "25%".
	 */
	public static String percentage(int current, int max) {
		// Float maths avoids int overflow of current * 100, and the cast truncates: 2047 of 2048
		// gives "99%". max must not be 0.
		return (int) (current * 100f / max) + "%";
	}

	/**
	 * Formats a size given in kilobytes: "800 KB" below a megabyte, else "2.5 MB".
	 */
	public static String byte2mb(int kb) {
		if (kb < 1024)
			return kb + " KB";
		// Uses the default locale, so 2560 KB may show as "2,5 MB".
		return String.format("%.1f MB", kb / 1024f);
	}
}
