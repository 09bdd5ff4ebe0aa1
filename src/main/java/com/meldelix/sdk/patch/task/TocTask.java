/*
 * Compares a remote table of contents against the copy saved from a previous run and against files
 * already on disk, and tells the delegate what to do with each entry. run loads the old entries
 * into a name-keyed map, parses the remote text into mToc, sorts it by priority and then walks it
 * in processEntries. Changed entries go to patchToc for nested tables, to fingerprint handling, or
 * to fetch; unchanged ones are reported through onFileValidated. The remote text is then handed to
 * saveNestedToc. Every stage checks for cancellation before it starts.
 */
package com.meldelix.sdk.patch.task;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.TOCEntry;
import com.meldelix.sdk.patch.model.TableOfContents;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class TocTask extends BaseTask {
  private final TableOfContents mToc;
  private final HashMap<String, TOCEntry> mOldEntriesHashMap;
  private final String mData;
  private boolean mIsFetchingHashedFiles = false;
  private boolean mIsFingerprintEnabled = true;

  public TocTask(byte[] data, PatcherFile file, FileAccess
      fileAccessManager,
      PatcherDelegate delegate, boolean isFetchingHashedFiles) {
    this(data, file, fileAccessManager, delegate, isFetchingHashedFiles, true);
  }

  /**
   * Constructor of the TocTask.
   */
  public TocTask(byte[] data, PatcherFile file, FileAccess
      fileAccessManager,
                 PatcherDelegate delegate, boolean isFetchingHashedFiles,
                 boolean isFingerprintEnabled) {
    super(data, file, fileAccessManager, delegate);
    mIsFetchingHashedFiles = isFetchingHashedFiles;
    mIsFingerprintEnabled = isFingerprintEnabled;
    // The raw bytes are decoded with the platform default charset; saveNestedToc later receives
    // this same text.
    mData = new String(getEntityData());
    mToc = new TableOfContents(getPatcherFile());
    mOldEntriesHashMap = new HashMap<String, TOCEntry>();
  }

  /**
   * Each line is tab-separated as md5, file name, size and an optional priority. A line with fewer
   * than three fields yields an entry with no PatcherFile, which later steps skip.
   */
  private TOCEntry createTableOfContentsLine(String tocLine) {

    TOCEntry tocEntry = new TOCEntry();
    String[] tags = tocLine.split("\\t");

    if (tags == null || tags.length < 3) {
      return tocEntry;
    }

    String md5 = tags[0];
    tocEntry.setMd5(md5);

    String fileName = tags[1];

    // Names containing a ".." segment get no PatcherFile, so they are never fetched or validated.
    if (getPatcherFile() != null && fileName != null && !hasParentSegment(fileName)) {
      PatcherFile parent = getPatcherFile();

      PatcherFile pFile =
          new PatcherFile(parent.getPatcherConfiguration(),
              fileName,
              mIsFetchingHashedFiles, md5);

      tocEntry.setPatcherFile(pFile);
    }
    tocEntry.setFileSize(tags[2]);

    if (tags.length > 3) {
      tocEntry.setPriority(tags[3]);
    }

    return tocEntry;
  }

  /**
   * Splits on both slash kinds, so "a/../b" and "a\..\b" match, while "a..b" does not.
   */
  private static boolean hasParentSegment(String fileName) {
    for (String segment : fileName.split("[/\\\\]")) {
      if ("..".equals(segment)) {
        return true;
      }
    }
    return false;
  }

  private void loadOldEntriesHashTable() {
    if (getFileAccessManager() == null || getPatcherFile() == null) {
      return;
    }

    String tocText =
        getFileAccessManager().readFileText(getPatcherFile().getLocalPath(),
            PatcherUtil.getFileType());

    if (tocText == null) {
      //if previous toc does not exist that a user is getting files fresh
      return;
    }

    String[] fileLines = tocText.split("\\n");

    for (int i = 0; i < fileLines.length; i++) {
      TOCEntry tocEntry = createTableOfContentsLine(fileLines[i]);

      if (tocEntry == null || tocEntry.getPatcherFile() == null) {
        continue;
      }

      String key = tocEntry.getPatcherFile().getFileName();
      // If a name appears twice in the old table, the later line wins.
      mOldEntriesHashMap.put(key, tocEntry);
    }
  }

  private void processRemoteTocContent() {
    if (mData == null) {
      return;
    }

    /* add each item to the table of contents */
    List<TOCEntry> allEntries = mToc.getEntries();
    String[] remoteTocData = mData.split("\\n");

    for (int j = 0; j < remoteTocData.length; j++) {
      TOCEntry tocEntry = createTableOfContentsLine(remoteTocData[j]);

      if (tocEntry == null) {
        continue;
      }

      // Entries are appended to the list returned by mToc.getEntries, which is what sortByPriority
      // and processEntries then operate on.
      allEntries.add(tocEntry);
    }
  }

  /**
   * A difference from the previous table in md5, name or size counts as a change. Without an old
   * entry, only the disk checks below decide. Fingerprint entries are never checked on disk, so an
   * unchanged fingerprint entry is treated as unchanged.
   */
  private boolean hasLocalEntryChanged(TOCEntry oldEntry,
                                       TOCEntry newEntry) {

    boolean changed = false;

    if (oldEntry != null && oldEntry.getPatcherFile() != null) {
      changed = changed || !newEntry.getMd5().equals(oldEntry.getMd5());
      changed = changed || !newEntry.getPatcherFile().getFileName()
          .equals(oldEntry.getPatcherFile().getFileName());
      changed = changed || (newEntry.getFileSize() != oldEntry.getFileSize());
    }

    if (!changed && !newEntry.getPatcherFile().isFingerprint()) {
      File file = getFileAccessManager().getFileObject(
          newEntry.getPatcherFile().getLocalPath(),
          PatcherUtil.getFileType());

      changed = changed || (file == null || !file.exists() || file.length()
          != newEntry.getFileSize());

      // The MD5 is computed only after the cheaper existence and size checks have passed.
      if (!changed && !newEntry.getMd5().equals(computeMD5(file))) {
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Reads the whole file into one buffer sized to its length, so memory use grows with file size.
   * Returns an empty string for a zero-length file or on any read error.
   */
  public static String computeMD5(File file) {
    String value = "";

    try {
      if (file.length() > 0) {
        byte[] buffer = new byte[8192];
        InputStream is = new FileInputStream(file);

        ByteBuffer bbuf = ByteBuffer.allocate((int) file.length());

        int len = 0;
        while ((len = is.read(buffer)) > 0) {
          bbuf.put(buffer, 0, len);
        }
        value = PatcherUtil.md5hash(bbuf.array());

        is.close();
      }
    } catch (Exception e) {
      Log.e("Patcher", "Failed to generate md5 checksum for file: " + file
          .getName() + " with error: " + e.toString());
    }

    return value;
  }

  private void processTOC(PatcherFile pFile) {
    if (isCancelled()) {
      return;
    }
    getDelegate().patchToc(pFile);
  }

  private boolean isFileExist(String filePath) {
    if (filePath == null || getFileAccessManager() == null) {
      return false;
    }

    File file = getFileAccessManager().getFileObject(filePath, PatcherUtil.getFileType());

    return file != null && file.exists();
  }

  private void processFingerprint(PatcherFile pFile) {
    if (isCancelled()) {
      return;
    }

    PatcherFile associatedPatcherFile = pFile.getAssociatedPatcherFile();

    // Without the associated data file on disk there is nothing to patch from, so that file is
    // fetched whole instead.
    if (!isFileExist(associatedPatcherFile.getLocalPath())) {
      getDelegate().fetch(associatedPatcherFile);
    } else {
      getDelegate().processFingerprint(pFile);
    }
  }

  private void processEntries() {
    // Counts and iterates the entries mToc selects for the fingerprint setting, which may differ
    // from the full parsed list.
    List<TOCEntry> allEntries = mToc.entriesWithFingerprintingEnabled(mIsFingerprintEnabled);

    int fileCount = allEntries.size();
    getDelegate().onEntriesFound(fileCount);

    for (TOCEntry tocEntry : allEntries) {
      if (isCancelled()) {
        return;
      }

      if (tocEntry == null || tocEntry.getPatcherFile() == null) {
        continue;
      }

      PatcherFile pFile = tocEntry.getPatcherFile();

      boolean entryChanged = false;

      // For a fingerprint entry the change test is made on its associated data entry, and that
      // entry is linked to the fingerprint's PatcherFile for later processing.
      if (tocEntry.getPatcherFile().isFingerprint()) {
        TOCEntry gzTocEntry = mToc.associatedTocEntryFromFingerprintTocEntry(tocEntry);

        pFile.setAssociatedPatcherFile(gzTocEntry.getPatcherFile());

        TOCEntry oldGZTocEntry = mOldEntriesHashMap.get(gzTocEntry.getPatcherFile().getFileName());
        entryChanged = hasLocalEntryChanged(oldGZTocEntry, gzTocEntry);
      } else {
        TOCEntry oldTocEntry = mOldEntriesHashMap.get
            (tocEntry.getPatcherFile().getFileName());
        entryChanged = hasLocalEntryChanged(oldTocEntry, tocEntry);
      }

      if (entryChanged) {
        if (pFile.isToc()) {
          processTOC(pFile);
        } else if (pFile.isFingerprint()) {
          processFingerprint(pFile);
        } else {
                    /* queue the file for a future download */
          getDelegate().fetch(pFile);
        }
      } else {
        getDelegate().onFileValidated(pFile);
      }
    }

    // These final calls are skipped if the loop returns early on cancellation.
    getDelegate().onFileUpdated(getPatcherFile());
    getDelegate().saveNestedToc(getPatcherFile(), mData);
  }

  @Override
  public void run() {
    if (isCancelled()) {
      return;
    }
    if (getDelegate() == null) {
      return;
    }

    // Old entries must be loaded before processEntries, which compares against them.
    loadOldEntriesHashTable();

    if (isCancelled()) {
      return;
    }

    processRemoteTocContent();

    if (isCancelled()) {
      return;
    }

    mToc.sortByPriority();

    if (isCancelled()) {
      return;
    }

    processEntries();
  }
}
