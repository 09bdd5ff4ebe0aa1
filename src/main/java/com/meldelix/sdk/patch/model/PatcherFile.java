/*
 * Describes one patch file by its relative name and derives its remote URL and local paths from
 * the shared PatcherConfiguration. A TOC file is fetched from the configured TOC URL. Other files
 * are fetched either by name under the asset base, with the URL re-encoded, or by MD5 plus the
 * file's extension when hashed fetching is on. Local paths join the client base path with the
 * name, and the scratch path adds a fixed suffix to the local path.
 */
package com.meldelix.sdk.patch.model;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.net.URI;
import java.net.URL;

public class PatcherFile extends SerializableObject {

	private static final long serialVersionUID = -2923297270653889920L;
	/**
	 * The suffix for the temporary download copy that sits next to the local file.
	 */
	public static final String SCRATCH_EXT = "._zfp";
	
	private PatcherConfiguration mPatcherConfiguration;
	private String mFilename;
	/**
	 * Chooses between name-based and MD5-based server URLs in getServerPath.
	 */
	private boolean mIsFetchingHashedFiles;
	/**
	 * Stays null when the three-argument constructor is used; it is read only for hashed fetching.
	 */
	private String mMd5;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private PatcherFile mAssociatedPatcherFile;

	public PatcherFile(PatcherConfiguration patcherConfiguration, String filename, boolean isFetchingHashedFiles) {
        this(patcherConfiguration, filename, isFetchingHashedFiles, null);
	}

    public PatcherFile(PatcherConfiguration patcherConfiguration, String filename, boolean isFetchingHashedFiles, String md5) {
        mPatcherConfiguration = patcherConfiguration;
        mFilename = filename;
        mIsFetchingHashedFiles = isFetchingHashedFiles;
        mMd5 = md5;
    }

	private static final String TOC_EXT = ".toc";
	private static final String ZFP_EXT = ".zfp";
	
	/**
	 * Returns true if this PatcherFile represents the TOC file.
	 * 
	 * We rely on the fact that the TOC is the only file with a .toc extension.
	 * 
	 * @return true if this PatcherFile represents the TOC file.
	 */
	public boolean isToc() {
		return isFileType(mFilename, TOC_EXT);
	}

	/**
	 * The check ignores case, so "A.ZFP" counts as a fingerprint, because isFileType lowercases
	 * the name first.
	 */
	public boolean isFingerprint() {
		return isFileType(mFilename, ZFP_EXT);
	}

	/**
	 * Returns the location of this file on the remote server.
	 * 
	 * @return the server URL of this file
	 */
	public String getServerPath() {
		String filePath;
		
		if (isToc()) {
			filePath = mPatcherConfiguration.getTOCURL();
		} else if (!mIsFetchingHashedFiles) {
            try {   // Convert space-containing URL to encoded URI
                URL url = new URL(mPatcherConfiguration.getBaseServerAssetsURL() + mFilename);
                // The multi-argument URI constructor quotes characters that are illegal in a path,
                // so "my file.png" becomes "my%20file.png".
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                filePath = uri.toURL().toString();
            } catch (Exception e) {
                Log.e("Patcher", "Invalid server path url: " + e.toString());
                // If the URL cannot be parsed or built, the plain, unencoded concatenation is
                // returned instead of failing.
                filePath = mPatcherConfiguration.getBaseServerAssetsURL() + mFilename;
            }
		} else {
            // The folder part of the name is dropped: "img/a.png" with MD5 "abc" maps to the asset
            // base followed by "abc.png".
            String extension = getFileExtension();
            String md5 = mMd5 + extension;
            filePath = mPatcherConfiguration.getBaseServerAssetsURL() + md5;
		}
		
		return filePath;
	}

    public String getFileExtension() {
        String extension = "";
        // The search covers the whole relative name, folders included, so "dir.v2/file" yields
        // ".v2/file", and a name with no dot yields "".
        int index = mFilename.lastIndexOf(".");
        if (index >= 0) {
            extension = mFilename.substring(index);
        }
        return extension;
    }

    public String getLocalPath() {
		return mPatcherConfiguration.getBaseClientFileSystemPath() + mFilename;
	}

	public String getLocalFolder() {
        String root = PatcherUtil.getRoot(mFilename);
		// Built from the client file system base.
		return mPatcherConfiguration.getBaseClientFileSystemPath() + root;
	}
	
	public String getLocalScratchPath() {
		// For example, "a.png" gets the scratch path of its local path followed by "._zfp".
		return getLocalPath() + SCRATCH_EXT;
	}

	public String getFileName() {
		return mFilename;
	}

	public PatcherConfiguration getPatcherConfiguration() {
		return mPatcherConfiguration;
	}
	
	public void setAssociatedPatcherFile(PatcherFile associatedPatcherFile) {
		mAssociatedPatcherFile = associatedPatcherFile;
	}

	public PatcherFile getAssociatedPatcherFile() {
		return mAssociatedPatcherFile;
	}

	private boolean isFileType(String filename, String extension) {
		boolean isFileType = false;

		if (filename != null && extension != null) {
			// Only the file name is lowercased, so the extension passed in must already be
			// lowercase; a null argument gives false.
			filename = filename.toLowerCase();
			isFileType = filename.endsWith(extension);
		}

		return isFileType;
	}

	
	@Override
	public void postInflation() {
	}

	@Override
	public void preSerialize() {
	}
	
}
