package com.meldelix.core.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

  private static final String LOG_TAG = "FileUtils";

  /**
   * Will ensure that a directory exists by creating the
   * directory and all of its parent directories as necessary.
   *
   * @param parent directory where the new directories should be created
   * @param folder relative to the parent directory
   * @return true if the directory already exists, or if directory could be created by this call; false otherwise
   */
  public static boolean createDirectories(File parent, String folder) {
    File subFolder = new File(parent, folder);
    boolean created = false;
    try {
      // An existing plain file with that name is not treated as success; mkdirs then fails and
      // false is returned.
      if (subFolder.exists() && subFolder.isDirectory()) {
        created = true;
      } else {
        created = subFolder.mkdirs();
      }
    } catch (SecurityException e) {
      // Returns false when the security manager denies access.
      Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
    }
    return created;
  }

  /**
   * Gets the extension of a file from the display name reported for the Uri provided.
   *
   * @param context context from which the method is called
   * @param uri     of the file we want to get the extension of.
   * @return the extension of the file or null if it was not able to determine the extension
   */
  @Nullable
  public static String getFileExtension(final Context context, final Uri uri) {
    if (uri == null || context == null) {
      return null;
    }
    Cursor cursor = null;
    try {
      // Getting the file name from the Uri and then grabbing the extension
      cursor = context.getContentResolver().query(uri, null, null, null, null);
      // Only the first row is used; an empty result falls through to null.
      if (cursor != null && cursor.moveToFirst()) {
        // If the column is absent the index is -1, and the exception this raises is caught below,
        // giving null.
        int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        String fileName = cursor.getString(fileNameIndex);
        return getFileExtensionFromFileName(fileName);
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, "Unable to detect file extension via Uri");
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Helper function for retrieving file extension based on file name passed in as a parameter.
   *
   * @param fileName will accept null and empty string values but will instead just return null if a valid file
   *                 extension cannot be determined
   * @return null will be returned in the event that no extension could be determined (such as a missing or invalid
   * file name)
   */
  @Nullable
  public static String getFileExtensionFromFileName(final String fileName) {
    if (StringUtils.isEmpty(fileName)) {
      return null;
    }

    int dot = fileName.lastIndexOf('.');
    // A dot at index 0 means a hidden name like ".profile", which is treated as having no
    // extension.
    if (dot <= 0) {
      return null;
    }
    // A trailing dot, as in "name.", leaves nothing after it, so null is returned.
    if (dot >= (fileName.length() - 1)) {
      return null;
    }

    String extension = fileName.substring(dot + 1);
    // Rejects cases where the last dot sits in a directory part, e.g. "a.b/c" would give "b/c".
    if (extension.indexOf('/') >= 0) {
      return null;
    }
    return extension;
  }

  /**
   * returns byte array of file contents
   */
  public static byte[] readFromFile(File file) {
    byte[] bytes = null;
    // Missing or zero-length files return null, not an empty array.
    if (file != null && file.exists() && file.length() > 0) {
      // The cast limits this to files under 2 GB; larger lengths would wrap.
      bytes = new byte[(int) file.length()];
      BufferedInputStream is = null;
      try {
        is = new BufferedInputStream(new FileInputStream(file));
        // A single read call is made and its count is not checked, so the array may not be fully
        // filled.
        is.read(bytes);
      } catch (SecurityException e) {
        Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
        bytes = null;
      } catch (FileNotFoundException e) {
        Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
        bytes = null;
      } catch (IOException e) {
        Log.e(LOG_TAG, "error reading file: " + file.getAbsolutePath() + ", " + e.getMessage());
        bytes = null;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            Log.e(LOG_TAG, "error closing input stream: " + e.getMessage());
          }
        }
      }
    }
    return bytes;
  }

  /**
   * Reads the file into a string
   */
  public static String readTextFile(final File file) {
    byte[] textData = readFromFile(file);
    // Decodes with the platform default charset, matching saveTextFile which encodes the same way.
    return textData != null ? new String(textData) : null;
  }

  /**
   * Creates a file and writes the data into the file.
   *
   * @return true if able to save the data or false if the file is unable to be created.
   */
  public static boolean saveTextFile(
      final File parentFolder, final String filename, final CharSequence data, final boolean append) {
    if (data != null) {
      // getBytes() uses the platform default charset.
      return saveToFile(parentFolder, filename, data.toString().getBytes(), append);
    }
    return false;
  }

  /**
   * Creates a file and copies the contents of the stream into the file.
   *
   * @return true if the stream was copied, false if the stream is null or the file could not be written.
   */
  public static boolean saveToFile(File parentFolder, String filename, InputStream stream, boolean append) {
    File file = new File(parentFolder, filename);
    BufferedOutputStream os = null;
    boolean success = false;
    try {
      // The file is opened, and truncated unless append is set, before the stream is checked, so a
      // null stream still leaves an empty file and returns false.
      os = new BufferedOutputStream(new FileOutputStream(file, append));
      if (stream != null) {
        // Copies in 1 KB chunks until read returns -1 at end of stream; the input stream itself is
        // not closed here.
        byte[] buf = new byte[1024];
        int len;
        while ((len = stream.read(buf)) != -1) {
          os.write(buf, 0, len);
        }
        success = true;
      }
    } catch (FileNotFoundException e) {
      Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
      success = false;
    } catch (IOException e) {
      Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
      success = false;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
        }
      }
    }
    return success;
  }

  /**
   * Creates a file and writes the data into the file.
   *
   * @return true if able to save the data or false if the file is unable to be created.
   */
  public static boolean saveToFile(File parentFolder, String filename, byte[] data, boolean append) {
    File file = new File(parentFolder, filename);
    BufferedOutputStream os = null;
    boolean success = false;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file, append));
      // Null or empty data still opens (and without append, truncates) the file, but reports
      // false.
      if (data != null && data.length > 0) {
        os.write(data);
        success = true;
      }
    } catch (FileNotFoundException e) {
      Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
      success = false;
    } catch (IOException e) {
      Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
      success = false;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
        }
      }
    }
    return success;
  }


}
