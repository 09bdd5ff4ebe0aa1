/*
 * Stores the very map and list references it is given, not copies, so changes made to them later
 * show through the getters. Both serialization hooks are left empty, so no field is rebuilt or
 * prepared around serialization.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

import java.util.List;
import java.util.Map;

/**
 * Serializable holder for the destination folder together with the
 * complete and ready files.
 */
public class DeferredParams extends SerializableObject {

	private static final long serialVersionUID = 115769465013737996L;
	
	private final String mFolder;
	private final Map<String, PatcherFile> mCompleteFiles;
	private final List<PatcherFile> mReadyFiles;
	
	public DeferredParams(String dest, Map<String, PatcherFile> complete, List<PatcherFile> ready) {
		mFolder = dest;
		mCompleteFiles = complete;
		mReadyFiles = ready;
	}
	
	public String getFolder() {
		return mFolder;
	}
	
	public Map<String, PatcherFile> getCompleteFiles() {
		return mCompleteFiles;
	}
	
	public List<PatcherFile> getReadyFiles() {
		return mReadyFiles;
	}

	@Override
	public void postInflation() {
	}

	@Override
	public void preSerialize() {
	}

}
