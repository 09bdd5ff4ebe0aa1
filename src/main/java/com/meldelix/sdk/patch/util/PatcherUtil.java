/*
 * Static helpers for the patcher's storage: picking internal or external file and cache types from
 * the Patcher singleton's external-store flag, hashing bytes to an MD5 hex string, listing a
 * folder's files or its whole directory tree, and splitting or adjusting paths around the platform
 * separator. All the path helpers use that one separator constant, so getRoot followed by getFile
 * on the same path rebuilds it exactly.
 */
package com.meldelix.sdk.patch.util;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.Patcher;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PatcherUtil {

  private static final String FOLDER_DELIMITER = File.separator;

  public static FileAccess.FileType getFileType() {
    if (Patcher.INSTANCE.isUseExternalStore()) {
      return FileAccess.FileType.EXTERNAL;
    } else {
      return FileAccess.FileType.INTERNAL;
    }
  }

  public static String md5hash(final byte[] input) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // An empty result means the platform offered no MD5 digest.
      return "";
    }
    md.update(input);
    byte[] digest = md.digest();
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      // Each byte yields two hex digits, high nibble first. The 0xf mask drops sign extension, so
      // byte 0xA5 (-91) gives "a" then "5", and the full result is 32 lowercase characters.
      hex.append(Integer.toHexString((b >> 4) & 0xf));
      hex.append(Integer.toHexString((b >> 0) & 0xf));
    }
    return hex.toString();
  }

  public static FileAccess.FileType getCacheType() {
    if (Patcher.INSTANCE.isUseExternalStore()) {
      return FileAccess.FileType.EXTERNAL_CACHE;
    } else {
      return FileAccess.FileType.INTERNAL_CACHE;
    }
  }

  public static List<String> enumerateFiles(final String path) {
    List<String> files = new ArrayList<String>();

    if (path == null) {
      return files;
    }

    File file = new File(path);

    if (!file.isDirectory()) {
      return files;
    }

    String[] names = file.list();
    // This is not recursive: only direct children that are not directories are returned, each as
    // the given path plus separator plus name.
    for (String name : names) {

      String childPath = path + File.separatorChar + name;
      if (!new File(childPath).isDirectory()) {
        files.add(childPath);
      }
    }
    return files;
  }

  public static String getPathRelativeTo(final String fullPath, final String folderPath) {
    if (fullPath == null) {
      return null;
    }
    if (folderPath == null) {
      return null;
    }
    // A path outside the folder comes back unchanged, not as null.
    if (!fullPath.startsWith(folderPath)) {
      return fullPath;
    }
    String relativePath = fullPath.replaceFirst(folderPath, "");
    if (relativePath == null) {
      return null;
    }
    // Drops the one separator left after removing the prefix, e.g. "/data/p/a.bin" relative to
    // "/data/p" becomes "/a.bin", then "a.bin".
    if (relativePath.startsWith(FOLDER_DELIMITER)) {
      relativePath = relativePath.substring(1);
    }
    return relativePath;
  }

  public static List<String> enumerateDirectories(final String path) {
    List<String> dirList = new ArrayList<String>();

    if (path == null) {
      return dirList;
    }

    File file = new File(path);

    if (!file.isDirectory()) {
      return dirList;
    }

    String[] names = file.list();
    for (String name : names) {

      String childPath = path + FOLDER_DELIMITER + name;
      File childFile = new File(childPath);
      // The walk is depth-first, and each directory is added before its descendants, so a parent
      // always precedes its children in the list.
      if (childFile.isDirectory()) {
        dirList.add(childPath);
        dirList.addAll(enumerateDirectories(childPath));
      }
    }
    return dirList;
  }

  public static String ensureFolderDelimiterSuffix(final String path) {
    if (path == null) {
      return null;
    }
    if (path.endsWith(FOLDER_DELIMITER)) {
      return path;
    } else {
      return path + FOLDER_DELIMITER;
    }
  }

  public static String ensureFolderDelimiterPrefix(final String path) {
    if (path == null) {
      return null;
    }
    if (path.startsWith(FOLDER_DELIMITER)) {
      return path;
    } else {
      return FOLDER_DELIMITER + path;
    }
  }

  public static String getRoot(final String path) {
    if (path == null) {
      return null;
    }
    // The root keeps its trailing separator, so "a/b/c.txt" gives "a/b/". A path with no separator
    // gives "".
    int lastIDX = path.lastIndexOf(FOLDER_DELIMITER);
    if (lastIDX == -1) {
      return "";
    } else {
      return path.substring(0, lastIDX + 1);
    }
  }

  public static String getFile(final String path) {
    if (path == null) {
      return null;
    }
    int lastIDX = path.lastIndexOf(FOLDER_DELIMITER);
    if (lastIDX == -1) {
      return path;
    } else if (lastIDX == path.length()) {
      return "";
    } else {
      // This takes the text after the last separator, so "a/b/c.txt" gives "c.txt", and "a/b/"
      // gives "".
      return path.substring(lastIDX + FOLDER_DELIMITER.length(), path.length());
    }
  }
}
