package com.meldelix.sdk.patch.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableOfContents {
	
	private static final String ZFP_EXT = ".zfp";
	private PatcherFile mPatcherFile;

	private List<TOCEntry> mEntries;

	public TableOfContents(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
		mEntries = new ArrayList<TOCEntry>();
	}

	/**
	 * Sorts the entries by ascending priority.
	 */
	public void sortByPriority() {
		Collections.sort(mEntries, new Comparator<TOCEntry>() {
			@Override
			public int compare(TOCEntry o1, TOCEntry o2) {
				// Sort is stable, so entries with equal priority keep their TOC order.
				return o1.getPriority() < o2.getPriority()?-1:(o1.getPriority()==o2.getPriority()?0:1);
			}
		});
	}

	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}
	
	public List<TOCEntry> getEntries() {
		return mEntries;
	}

	public void setEntries(List<TOCEntry> entries) {
		mEntries = entries;
	}

	/**
	 * Returns the TOC entries without the fingerprint entries, or without the
	 * entries associated with them when fetchAssociated is set.
	 *
	 * @return the remaining TOC entries
	 */
	public List<TOCEntry> entriesWithFingerprintingEnabled(boolean fetchAssociated) {
		ArrayList<TOCEntry> patcherTOCEntries = new ArrayList<TOCEntry>(mEntries.size());

		for (TOCEntry tocEntry : mEntries) {
			PatcherFile tocPatcherFile = tocEntry.getPatcherFile();

			// Collects the entries to drop: the fingerprints themselves, or with fetchAssociated
			// their target files instead.
			if (tocPatcherFile.isFingerprint()) {
				if (fetchAssociated) {

					// Throws IllegalStateException when a fingerprint has no matching file entry.
					TOCEntry associatedTocEntry = associatedTocEntryFromFingerprintTocEntry(tocEntry);

					patcherTOCEntries.add(associatedTocEntry);
				} else {
					patcherTOCEntries.add(tocEntry);
				}
			}
		}

		// removeAll matches by equals, which for TOCEntry is identity, so only these exact objects
		// go.
		ArrayList<TOCEntry> savedEntries = new ArrayList<TOCEntry>(mEntries);
		savedEntries.removeAll(patcherTOCEntries);
		return savedEntries;
	}
	
	/**
	 * Returns the TOC entry associated with the fingerprint TOC entry.
	 * 
	 * @param tocEntry the fingerprint TOC entry
	 * @return the associated entry, or tocEntry itself if it is no fingerprint
	 */
	public TOCEntry associatedTocEntryFromFingerprintTocEntry(TOCEntry tocEntry) {
		TOCEntry associatedTocEntry = null;

		PatcherFile tocPatcherFile = tocEntry.getPatcherFile();
		if (tocPatcherFile.isFingerprint()) {
			String filePathWithoutExtension = getLocalPathWithoutZFP(tocPatcherFile);

			for (TOCEntry tocECNTEntry : mEntries) {
				PatcherFile tocECNTPatcherFile = tocECNTEntry.getPatcherFile();

				// Matches on full local path, so the fingerprint must sit beside its file, as in
				// "a.png.zfp" for "a.png".
				if (filePathWithoutExtension.equals(tocECNTPatcherFile.getLocalPath())) {
					associatedTocEntry = tocECNTEntry;
					break;
				}
			}

			if (associatedTocEntry == null) {
				throw new IllegalStateException("Unable to locate TOC entry for " + filePathWithoutExtension);
			}
		} else {
			associatedTocEntry = tocEntry;
		}
		
		return associatedTocEntry;
	}
	
	/**
	 * Returns the local path of a fingerprinting .zfp file, but with .zfp extension removed.
	 * 
	 * @param patcherFile the .zfp patcher file
	 * @return the local path of .zfp file without the extension
	 */
	public String getLocalPathWithoutZFP(PatcherFile patcherFile) {
		String path = patcherFile.getLocalPath();
		// Assumes the path ends in the four-character ".zfp"; shorter paths throw.
		return path.substring(0, path.length() - ZFP_EXT.length());
	}
}
