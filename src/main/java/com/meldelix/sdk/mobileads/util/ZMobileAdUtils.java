package com.meldelix.sdk.mobileads.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Collection of useful static utility methods.
 *
 */
public class ZMobileAdUtils {
	private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();

	public static String basename(String filename) {
		if (null == filename) {
			return null;
		}
		int index = filename.lastIndexOf(File.separator);
		// A path ending in the separator, such as "a/b/", is returned whole rather than as an
		// empty string.
		if (index == -1 || (index == filename.length() - 1)) {
			return filename;
		} else {
			return filename.substring(index + 1);
		}
	}

	/**
	 * Close failures are logged and never rethrown, so a finally block can call this without
	 * hiding the first exception.
	 */
	protected static void close(Closeable reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException exception) {
				if (AdLog.isEnabled()) {
					AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + exception);
				}
			}
		}
	}

	/**
	 * Returns the baseUrl (everything up to and including the last '/').
	 *
	 * @param baseUrl URL with file components.
	 * @return baseUrl without file components.
	 */
	public static String getBaseUrl(String baseUrl) {
		int slashIndex = baseUrl.lastIndexOf("/");
		return baseUrl.substring(0, slashIndex + 1);
	}

	/**
	 * Read the contents of a raw text file into a String.
	 *
	 * @param context The context containing the file.
	 * @param fileId The file ID of the file.
	 * @return The entire contents of the text file or null if there was an
	 *         error.
	 */
	public static String readRawTextFile(Context context, int fileId) {
		InputStream in = context.getResources().openRawResource(fileId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			return readRawTextFile(reader);
		} finally {
			// The reader is closed even when reading fails, and closing it also closes the raw
			// resource stream.
			close(reader);
		}
	}

	protected static String readRawTextFile(BufferedReader reader) {
		try {
			String line;
			StringBuilder html = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				html.append(line);
				// Every line, the last one included, ends with '\n', whatever line endings the
				// file had.
				html.append('\n');
			}
			return html.toString();
		} catch (IOException e) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "could not read raw text file:" + e);
			}
			return null;
		}
	}
}
