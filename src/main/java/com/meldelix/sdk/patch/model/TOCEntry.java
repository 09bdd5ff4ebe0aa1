/*
 * Mutable record for one table-of-contents entry: its file, priority, size and MD5 text.
 * TableOfContents sorts these entries by ascending priority. Priority and size stay 0 until they
 * are set.
 */
package com.meldelix.sdk.patch.model;

public class TOCEntry {

	private PatcherFile mPatcherFile;
	private int mPriority;
	private long mFileSize;
	private String mMd5;

	public TOCEntry() {
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

    /**
     * A null string leaves the priority unchanged. Text that does not parse, such as "high",
     * prints its stack trace and also keeps the old value.
     */
    public void setPriority(String priority) {
        if (priority == null)
            return;
        try {
            mPriority = Integer.parseInt(priority);
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }
    }

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

    /**
     * This follows the same rules as the String priority setter: null or unparsable text keeps the
     * previous size.
     */
    public void setFileSize(String fileSize) {
        if (fileSize == null)
            return;
        try {
            mFileSize = Long.parseLong(fileSize);
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }
    }

	public String getMd5() {
		return mMd5;
	}

	public void setMd5(String md5) {
		mMd5 = md5;
	}

	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}

	public void setPatcherFile(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
	}
}
