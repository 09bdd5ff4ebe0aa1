package com.meldelix.sdk.economy.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes files in the app's private files directory. A null context makes every method a
 * no-op that returns null or false.
 */
public class FileUtils {
	private static final String LOG_TAG = FileUtils.class.getSimpleName();

	/**
	 * Returns the contents of the {@code file} in a String
	 * @param fileName
	 * @return the file contents, or null if it could not be read
	 */
	public static String readFromFile(String fileName, Context context) {
		// A null context and a read failure both return null, so the caller cannot tell them
		// apart.
		if (null != context) {
			FileInputStream inputStream = null;
			try {
				inputStream = context.openFileInput(fileName);
				StringBuilder sb = new StringBuilder();
				byte buffer[] = new byte[1024];
				int len = 0;
				// The file is read in 1024-byte chunks until read returns -1 at end of file.
				while ((len = inputStream.read(buffer)) != -1) {
					sb.append(new String(buffer, 0, len));
				}
				return sb.toString();
			} catch (IOException e) {
				//There was an error! Perhaps the file does not exist or we do not have access?
				EconomyLog.w(LOG_TAG, "Could not read from file: " + fileName);
			} finally {
				// Close errors are ignored, so content that was already read is still returned.
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						//Failed to close Stream, no need to worry about this...
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns false for a null context as well as for a missing file.
	 */
	public static boolean fileExists(String fileName, Context context) {
		boolean fileExists = false;
		
		if(context != null) {
			File filesDir = context.getFilesDir();
			File file = new File(filesDir, fileName);
			if (file.exists()) {
				fileExists = true;
			}
		}
		
		return fileExists;
	}
	
	/**
	 * Write to a file
	 * @param fileName
	 * @param contentString
	 */
	public static void writeToFile(String fileName, String contentString, Context context) {
		if (null != context) {
			FileOutputStream outputStream = null;
			try {
				// MODE_PRIVATE replaces any existing content instead of appending to it.
				outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// Only IOException is caught, so a null contentString throws to the caller.
				outputStream.write(contentString.getBytes());
			} catch (IOException e) {
				//There was an error! Perhaps we are out of space, or we do not have permissions for the directory?
				EconomyLog.w(LOG_TAG, "Could not write to file: " + fileName);
			} finally {
				if(outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						//Failed to close Stream, no need to worry about this...
					}
				}
			}
		}
	}
	
	/**
	 * Remove a file
	 * @param fileName
	 */
	public static boolean removeFile(String fileName, Context context) {
    	boolean success = false;
    	
    	if (null != context) {
			File filesDir = context.getFilesDir();
			File file = new File(filesDir, fileName);
			// Returns true only when the file existed and delete succeeded; a missing file or null
			// context gives false.
			if (fileExists(fileName, context)) {
				success = file.delete();
			}
    	}
		
		return success;
	}// removeFile
}
