/*
 * Holds the TOC URL, the server asset base URL and the local file-system base path that
 * PatcherFile combines with file names. The setters for the two bases store the value returned by
 * PatcherUtil, not the raw argument.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

public class PatcherConfiguration extends SerializableObject {

	private static final long serialVersionUID = 1L;


	private String mTOCURL;
	private String mBaseServerAssetsURL;
	private String mBaseClientFileSystemPath;

	public PatcherConfiguration() {

	}

	public String getTOCURL() {
		return mTOCURL;
	}

	public void setTOCURL(String tocURL) {
		this.mTOCURL = tocURL;
	}

	public String getBaseServerAssetsURL() {
		return mBaseServerAssetsURL;
	}

	public void setBaseServerAssetsURL(String baseServerAssetsURL) {
		// getServerPath concatenates this value directly with a file name or an MD5, so the suffix
		// handling here decides how the final URL joins.
		mBaseServerAssetsURL = PatcherUtil.ensureFolderDelimiterSuffix(baseServerAssetsURL);
	}

	public String getBaseClientFileSystemPath() {
		return mBaseClientFileSystemPath;
	}

	public void setBaseClientFileSystemPath(String baseClientFileSystemPath) {
		// The prefix step runs first, and its result is passed to the suffix step. getLocalPath
		// and getLocalFolder append a name to the stored result with no separator of their own.
		baseClientFileSystemPath = PatcherUtil.ensureFolderDelimiterPrefix(baseClientFileSystemPath);
		mBaseClientFileSystemPath = PatcherUtil.ensureFolderDelimiterSuffix(baseClientFileSystemPath);
	}

	@Override
	public void postInflation() {
	}

	@Override
	public void preSerialize() {
	}

}
