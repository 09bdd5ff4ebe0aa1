/*
 * Rebuilds a file from a fingerprint by reusing blocks of the existing local copy, then asks the
 * delegate to download only the blocks it could not find. run parses the fingerprint into a block
 * size, target length and a map from Adler-32 checksum to MD5 to block number, then
 * prepareScratch, patchFile and requestSegments run in that order against the shared scratch file
 * and checksum map. Matched blocks are removed from the map as they are written, so whatever is
 * left afterwards is exactly what requestSegments must fetch. Any failure after parsing falls back
 * to a full download through fetch.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class FpTask extends BaseTask {
  private static final String LOG_TAG = FpTask.class.getSimpleName();
  private static final String MD5_DIGEST = "md5";
  private static final String READ_WRITE_TO_FS = "rwd";

  private File mLocalFile;
  private RandomAccessFile mScratchFile;

  private int mBlockSize;
  private int mDestSize;

  private HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums;

  public FpTask(byte[] data, PatcherFile file, FileAccess fileAccessManager,
      PatcherDelegate delegate) {
    super(data, file, fileAccessManager, delegate);
  }


  /**
   * Cancelling first makes run skip its final full-download fallback, so a bad fingerprint only
   * reports failure.
   */
  private void notifyError() {
    cancel();
    getDelegate().onFileFailed(getPatcherFile());
  }


  /**
   * A rolling window needs at least one whole block of local data; a missing or shorter file
   * cannot supply any matches.
   */
  private boolean isValidForPatching() {
    if (mLocalFile == null || !mLocalFile.exists()) {
      Log.d(LOG_TAG, "local file doesnt exist");
      return false;
    }

    if (mLocalFile.length() < mBlockSize) {
      Log.d(LOG_TAG, "local file < blocksize");
      return false;
    }

    return true;
  }


  /**
   * Mode "rwd" writes content updates synchronously to the storage device. An existing scratch
   * file of the exact target length is kept as it is; otherwise it is truncated or extended to
   * mDestSize.
   */
  private void prepareScratch() throws IOException {
    File scratchFile;
    scratchFile = getFileAccessManager().getFileObject(
        getPatcherFile().getLocalScratchPath(), PatcherUtil.getFileType());
    mScratchFile = new RandomAccessFile(scratchFile, READ_WRITE_TO_FS);


    if (scratchFile.exists() && scratchFile.length() == mDestSize) {
      return;
    }

    mScratchFile.setLength(mDestSize);
  }

  /**
   * The helper keeps its window in a circular buffer whose oldest byte sits at index, so the two
   * copies restore window order before hashing. Example with a block size of 4: buffer [c,d,a,b],
   * index 2, length 2 gives [a,b,c,d].
   */
  private synchronized byte[] getMD5DigestFromAdlerHelper(Adler32Helper input) {
    byte[] buffer = input.getBuffer();
    int index = input.getIndex();
    int length = input.getLength(); // bytes from index to the end of the buffer
    byte[] ordered = new byte[buffer.length];
    System.arraycopy(buffer, index, ordered, 0, length);
    System.arraycopy(buffer, 0, ordered, length, index);
    return PatcherUtil.md5hash(ordered).getBytes();
  }


  /**
   * The cheap Adler-32 value filters candidates, and the MD5 of the window confirms a match before
   * any write.
   */
  private boolean lookupAdler(int checksum, long offset, Adler32Helper input) throws Exception, IOException {
    AdlerChecksum adlerChecksum = new AdlerChecksum(checksum);
    HashMap<MD5Checksum, Integer> blockIds = mChecksums.get(adlerChecksum);
    if (blockIds == null) {
      return false;
    }

    byte[] digest = getMD5DigestFromAdlerHelper(input);
    MD5Checksum mdsum = new MD5Checksum(digest, 0);

    Integer block = blockIds.get(mdsum);

    if (block == null) {
      return false;
    }
    // The window is written in order at the block's position in the target, using the same
    // wrap-around split as the digest.
    mScratchFile.seek(block.longValue() * mBlockSize);
    int index = input.getIndex();
    mScratchFile.write(input.getBuffer(), index, input.getLength()); //Writes from Index till end of buffer
    if (index > 0) {
      mScratchFile.write(input.getBuffer(), 0, index); //writes from 0 till Index.
    }

    // remove from checksums table;  we're done
    blockIds.remove(mdsum);
    // Removing the matched entry means each block is written at most once and is never requested
    // again; empty Adler buckets are dropped so later windows miss quickly.
    if (blockIds.size() == 0) {
      mChecksums.remove(adlerChecksum);
    }

    return true;
  }


  private void patchFile() throws Exception {

    final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(mLocalFile));
    Adler32Helper helper = new Adler32Helper(mBlockSize) {
      public boolean initBuffer(byte[] buffer) {
        try {
          stream.read(buffer);
          return true;
        } catch (Exception e) {
          return false;
        }
      }
    };
    long index = 0;
    int c = 0;
    // The first window, at offset 0, is checked before any byte is rolled in.
    lookupAdler(helper.getValue(), index, helper);
    while ((c = stream.read()) != -1) {
      if (isCancelled()) {
        return;
      }

      // Each further byte slides the window one position and yields the updated checksum for the
      // next lookup.
      int checksum = helper.bump(c);
      index += 1;
      lookupAdler(checksum, index, helper);
    }

    stream.close();
  }


  private void requestSegments() {

    ArrayList<PatcherRange> ranges = new ArrayList<PatcherRange>();

    for (HashMap<MD5Checksum, Integer> blockIds : mChecksums.values()) {
      for (Integer block : blockIds.values()) {
        // Each unmatched block becomes a range from its first byte to its last, capped at the
        // target length. Example: block size 1024, block 2 gives 2048 to 3071, or 2048 to 2500
        // when mDestSize is 2500.
        ranges.add(new PatcherRange(block * mBlockSize, Math.min(mDestSize, (block + 1) * mBlockSize - 1)));
      }
    }

    getDelegate().fetchRange(getPatcherFile(), ranges, mScratchFile);
  }


  @Override
  public void run() {
    if (getDelegate() == null) {
      return;
    }

    mLocalFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalPath(), PatcherUtil
        .getFileType());

    ZFPFile file = null;

    try {
      file = new ZFPFile(getEntityData());

      mBlockSize = file.getBlockSize();
      mDestSize = file.getFileLength();
      mChecksums = file.getChecksums();

    } catch (Exception e) {
      notifyError();
    }

    // A parse failure leaves file null, so patching is skipped and control reaches the
    // cancellation check below.
    if (file != null && isValidForPatching()) {

      try {
        if (isCancelled()) {
          return;
        }

        prepareScratch();

        if (isCancelled()) {
          return;
        }

        patchFile();

        if (isCancelled()) {
          return;
        }

        requestSegments();
        // Returning here stops the full-download fallback below from running after a successful
        // partial patch.
        return;
      } catch (Exception e) {
        Log.d(LOG_TAG, "Failed to use fingerprint. While process full download.");
      }
    }

    if (isCancelled()) {
      return;
    }

    getDelegate().fetch(getPatcherFile());
  }
}
