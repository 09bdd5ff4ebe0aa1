package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;
import android.os.Environment;

import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Manager that handles saving and reading via the filesystem.
 * 
 */
public enum FileAccessManager implements FileAccess {

	// Singleton implementation of class
	INSTANCE;
	
	private static final String LOG_TAG = "FileAccessManager";
	
	// Context for performing file operations
	private Context mContext;

	/**
	 * Initializes the context to be used to perform file operations.
	 * 
	 * @param context context for performing file operations
	 */
	@Override
	public void init(final Context context) {
		// A null context is ignored and any earlier context is kept; until init succeeds with a
		// non-null context, mContext is null and every lookup in getRootLocation will throw.
		if (context != null)
			mContext = context.getApplicationContext();
	}
	
	/**
	 * Method for determining if the external storage that is attached
	 * to the Android device or emulator is currently writable
	 * 
	 * @return Boolean value for if the external storage is writable
	 */
	@Override
	public boolean isExternalStorageConnected() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Validates the path that will be used to save files to the system.
	 * 
	 * @param location Main directory that will be saved to
	 * @param path Sub-path to save data to within the file directory
	 * @return Boolean value if the 'location' and 'path' are valid to save data to
	 */
	private boolean verifyPath(final File location, final String path) {
		// Check for physical location that is passed in
		if (location == null) {
        	Log.e(LOG_TAG, "Location cannot be null when verifying path");
        	return false;
        }

        // Verify the relative path variable is valid
		if (path == null || (path != null && path.length() == 0)) {
			Log.e(LOG_TAG, "Path is null or empty");
			return false;
		}
		
		// Make sure that the path that will be used is setup to
        // save a file to the directory, not a folder
		if (path.lastIndexOf("/") == path.length() - 1) {
			Log.e(LOG_TAG, "Path to file is a directory.  'path' String ends with '" + 
								"/" + "'");
			return false;
		}
        
        // Make sure all of the directories in the path exist to
		// save the files. If the relative path only contains the
        // name of the file to save it will not make any changes.
        boolean bResult = true;
        final String[] pathContents = path.split("/");
        // A bare file name such as "a.txt" splits into one part and needs no directories;
        // "d1/d2/a.txt" creates "d1/d2" under location.
        if (pathContents.length > 1) {
        	final String fileDirs = path.substring(0, path.lastIndexOf("/"));
            bResult = FileUtils.createDirectories(location, fileDirs);
        }
        
        if (!bResult) {
        	Log.e(LOG_TAG, "Unable to create directories needed to save file");
        }
        
        return bResult;
	}
	
	/**
	 * Retrieves the location of where files and folders can be saved to on the disk.
	 * 
	 * @param fileType Type of location (external or internal, cache or not) to retrieve
	 * @return Location on the system that matches 'fileType', or null if unavailable
	 */
	private File getRootLocation(final FileType fileType) {
		
		File physicalLocation = null;
		// External types resolve only while storage reports MEDIA_MOUNTED; otherwise the location
		// stays null and every caller treats that as failure.
		if (fileType.isExternalType()) {
			if (isExternalStorageConnected()) {
				physicalLocation = fileType.isCacheType() ? mContext.getExternalCacheDir() : 
									mContext.getExternalFilesDir(null);
			}
		} else {
			physicalLocation = fileType.isCacheType() ? mContext.getCacheDir() : 
								mContext.getFilesDir();
		}
		
		if (physicalLocation == null) 
			Log.e(LOG_TAG, "Could not acquire storage location " + fileType.toString());
		
		return physicalLocation;
	}

	/** 
	 * Retrieves the File object for a specified path/file location.
	 * 
	 * @param path Relative location to file to check on the disk
	 * @param fileType Type of physical location that file could be
	 * @return File on the location on disk, or null if the storage
	 * 	       location is not available
	 */
	@Override
	public File getFileObject(final String path, final FileType fileType) {
		final File location = getRootLocation(fileType);
		// The path is not checked here, so a null or empty path gives a File for the root
		// directory itself.
		return (location != null) ? new File(location, path) : null;
	}

	/**
	 * Saves string data to a file on the specified path and overwrites it 
	 * if it already exists.
	 * 
	 * @param path Relative path to save data to the disk
	 * @param data String data to save
	 * @param fileType Type of location on the disk to save data to
	 * @return Boolean value identifying success of saving data
	 */
	@Override
	public boolean saveToFile(final String path, final CharSequence data, final FileType fileType) {
		// Text is encoded with the platform default charset; readFileText decodes with the same
		// default, so the two match only on one device configuration.
		return (data != null) ? saveToFile(path, data.toString().getBytes(), fileType) : false;
	}

	/**
	 * Saves data to a file on the specified path and overwrites it 
	 * if it already exists.
	 * 
	 * @param path Relative path to save data to the disk
	 * @param data byte[] to save
	 * @param fileType Type of location on the disk to save data to
	 * @return Boolean value identifying success of saving data
	 */
	@Override
	public boolean saveToFile(final String path, final byte[] data, final FileType fileType) {
		boolean bResult = false;
		final File location = getRootLocation(fileType);
		
		// verifyPath runs before the null-data check, so directories may be created even when
		// nothing is written.
		if (verifyPath(location, path) && data != null)
			bResult = FileUtils.saveToFile(location, path, data, false);
			
		return bResult;
	}

    /**
     * Saves data to a file on the specified path and overwrites it
     * if it already exists.
     *
     * @param path Relative path to save data to the disk
     * @param is InputStream to save
     * @param fileType Type of location on the disk to save data to
     * @return Boolean value identifying success of saving data
     */
    @Override
    public boolean saveToFile(final String path, final InputStream is, final FileType fileType) {
        boolean bResult = false;
        final File location = getRootLocation(fileType);

        if (verifyPath(location, path) && is != null)
            bResult = FileUtils.saveToFile(location, path, is, false);

        return bResult;
    }

	/**
	 * Appends string data to a file on the specified path and creates
	 * it if it doesn't already exist
	 * 
	 * @param path Relative path to save data to the disk
	 * @param fileType Type of location on the disk to save data to
	 * @param data String data to append 
	 * @return Boolean value identifying success of saving data
	 */
	@Override
	public boolean appendToFile(final String path, final CharSequence data, final FileType fileType) {
		return (data != null) ? appendToFile(path, data.toString().getBytes(), fileType) : false;
	}

	/**
	 * Appends data to a file on the specified path and creates
	 * it if it doesn't already exist
	 * 
	 * @param path Relative path to save data to the disk
	 * @param fileType Type of location on the disk to save data to
	 * @param data byte[] to append
	 * @return Boolean value identifying success of saving data
	 */
	@Override
	public boolean appendToFile(final String path, final byte[] data, final FileType fileType) {
		boolean bResult = false;
		final File location = getRootLocation(fileType);
		
		// Unlike saveToFile, data is not checked for null here; it is passed to FileUtils as
		// given.
		if (verifyPath(location, path))
			bResult = FileUtils.saveToFile(location, path, data, true);
		
		return bResult;
	}

	/**
	 * Reads text data from a file specified at a certain path
	 * 
	 * @param path Relative path of the file on the disk
	 * @param fileType Type of location on the disk to read data from
	 * @return String of data at the specified location for the file
	 */
	@Override
	public String readFileText(final String path, final FileType fileType) {
		final byte[] bytes = readFileBytes(path, fileType);
		return bytes != null ? new String(bytes) : null;
	}

	/**
	 * Reads byte[] data from a file specified at a certain path
	 * 
	 * @param path Relative path of the file on the disk
	 * @param fileType Type of location on the disk to read data from
	 * @return byte[] of data at the specified location for the file
	 */
	@Override
	public byte[] readFileBytes(final String path, final FileType fileType) {
		byte[] fileData = null;
		// Checked before resolving the file because an empty path would otherwise resolve to the
		// storage root directory.
		if (path == null || (path != null && path.length() == 0)) {
			Log.e(LOG_TAG, "Path is null or empty");
			return null;
		}
		
		File file = getFileObject(path, fileType);
		
		// A null file means the storage location is unavailable; the result is then null, the same
		// as other read failures.
		if (file != null)
			fileData = FileUtils.readFromFile(file);
		
		return fileData;
	}

	/**
	 * Removes a folder, its contents, or file that is located on the disk
	 * 
	 * @param path Relative path of the file or folder on the disk
	 * @param fileType Type of location on the disk the data is in
	 * @param recursive Boolean value identifying if the the deletion should
	 * 					 be recursive (its contents) or only delete the file/folder,
	 * 					 when dealing with deleting file/folders
	 * @return Boolean value for identifying if deletion was a success
	 */
	@Override
	public boolean delete(final String path, final FileType fileType, final boolean recursive) {
		if (path == null || (path != null && path.length() == 0)) {
			Log.e(LOG_TAG, "Path is null or empty");
			return false;
		}

        boolean result = false;
		final File file = getFileObject(path, fileType);

		// A missing file, or an unavailable location, returns false rather than treating the
		// delete as already done.
		if (file != null && file.exists()) {
            if (file.isFile()) {
                // Delete the file
                result = file.delete();
            } else if (file.isDirectory()) {
                // Get all files within the directory
                final File[] files = file.listFiles();
                if (recursive) {
                    // Delete all files
                    deleteEverything(files);

                    // Delete the directory
                    result = file.delete();
                }
                // Only delete the folder if there are no more files
                else if (files.length == 0) {
                    result = file.delete();
                }
            }
        }

		return result;
	}

	/**
	 * Renames a folder or file located on the disk or moves it to a new location on the disk
	 * 
	 * @param fromPath Relative path of data to move on the disk
	 * @param toPath Destination for the relative location to move to on the disk
	 * @param bOverwrite Boolean value identifying if the destination location should
	 * 					 be overwritten or not
	 * @param fileType Type of location on the disk for both source and destination
	 * 
	 * @return Boolean value for if the move as a success
	 */
	@Override
	public boolean moveFile(final String fromPath, final String toPath, 
			final boolean bOverwrite, final FileType fileType) {
		final File from = getFileObject(fromPath, fileType);
		final File to = getFileObject(toPath, fileType);
		
		if (from == null || to == null)
			return false;

        boolean bIsAppropriate = true;
		// An existing destination blocks the move unless overwriting is allowed; a missing source
		// always blocks it.
		if (bOverwrite == false && to.exists())
            bIsAppropriate = false;
		else if (from.exists() == false)
            bIsAppropriate = false;

        // renameTo can still return false, for instance when the destination's parent directory
        // does not exist.
        return bIsAppropriate ? from.renameTo(to) : false;
	}

	/**
	 * Reads an object instance from a file specified at a certain path
	 * 
	 * @param path Relative path of the file on the disk
	 * @param fileType Type of location on the disk to read data from
	 * @return SerializableObject object read from disk
	 */
	@Override
	public SerializableObject readObject (final String path, final FileType fileType) {
        SerializableObject obj= null;

		final File location = getRootLocation(fileType);

        // verifyPath also creates any missing parent directories, even though this method only
        // reads.
        if (verifyPath(location, path)) {
            ObjectInputStream input = null;
            try {
            	final File file = new File(location, path);
                final FileInputStream fis = new FileInputStream(file);
                input = new ObjectInputStream(fis);
                // A file holding some other class throws ClassCastException, which none of the
                // catches below handle.
                obj = (SerializableObject) input.readObject();
                // Runs only after a successful cast, so the object can rebuild any state not
                // written during serialization.
                obj.postInflation();
            } catch (StreamCorruptedException stream) {
                Log.e(LOG_TAG, "Missing stream information: " + stream.getMessage());
            } catch (OptionalDataException oDataEx) {
                Log.e(LOG_TAG, "primitive encountered: " + oDataEx.getMessage());
            } catch(FileNotFoundException ex) {
                Log.e(LOG_TAG, "File not found exception reading object: " + ex.getMessage());
            } catch(IOException ioe) {
                Log.e(LOG_TAG, "IO exception reading object: " + ioe.getMessage());
            } catch(SecurityException sec) {
                Log.e(LOG_TAG, "Security Exception reading object: " + sec.getMessage());
            } catch(ClassNotFoundException cext) {
                Log.e(LOG_TAG, "Class not found on read: " + cext.getMessage());
            } finally {
            	// Close the input stream
                try {
                	// input is null when opening or the stream header failed, so the underlying
                	// FileInputStream is left open in that case.
                	if (input != null) {
                		input.close();
                	}
                } catch (IOException ex) {
                	Log.e(LOG_TAG, "Failed to close object input stream" + ex.getMessage());
                }
            }
        }
        return obj;
	}

	/**
	 * Stores an object instance to a file specified at a certain path (will overwrite
	 * the file if it already exists)
	 * 
	 * @param path Relative path to save data to the disk
	 * @param fileType Type of location on the disk to save data to
	 * @param object object to persist to disk
	 * @return boolean for if the write was a success
	 */
	@Override
	public boolean writeObject(final String path, final SerializableObject object, final FileType fileType) {
        boolean bResult = false;
		final File location = getRootLocation(fileType);

        if (verifyPath(location, path) && object != null) {
            ObjectOutputStream out = null;

            try {
                final File file = new File(location, path);
                final FileOutputStream fos = new FileOutputStream(file);
                out = new ObjectOutputStream(fos);

                // Runs before writeObject so the object can prepare its fields for serialization;
                // it happens even if the later write fails.
                object.preSerialize();
                out.writeObject(object);
                // Set only once writeObject returns without an exception; a failure during close
                // afterwards is logged but does not clear it.
                bResult = true;
            } catch(FileNotFoundException ex) {
                Log.e(LOG_TAG, "File not found exception saving object: " + ex.toString());
            } catch(IOException ioe) {
                Log.e(LOG_TAG, "IO exception saving object: " + ioe.toString());
            } catch(SecurityException sec) {
                Log.e(LOG_TAG, "Security Exception saving object: " + sec.toString());
            } finally {
            	// Check for the existence of the output stream
            	// and then close the stream
                try {
                	if (out != null) {
                		out.close();
                	}
                } catch (IOException ex) {
                	Log.e(LOG_TAG, "Failed to close object output stream" + ex.getMessage());
                }
            }
        }

        return bResult;
	}
	
    /**
     * Recursively deletes the files and folders from an array to do it
     * Essentially empties a directory of  contents
     * 
     * @param files Files and folders to be deleted
     * @return Boolean value for if all of the files/folders for empting were deleted
     */
    private boolean deleteEverything(final File[] files) {
        boolean bDeleted = true;
        final int count = files.length;

        // Traverse the array
        for (int i = 0; i < count; i++) {
            // Empty directories skip recursion and go straight to delete; listFiles returns null
            // if the entry cannot be listed, which would throw here.
            if (files[i].isDirectory() && files[i].listFiles().length > 0) {
                // The recursive result replaces bDeleted, so one failed child stops both this
                // directory's delete and the rest of the loop.
                bDeleted = deleteEverything(files[i].listFiles());
            }

            // Only attempt to delete the file there are no errors
            if (bDeleted)
            	bDeleted = files[i].delete();
            else
            	// On errors, break out of the loop
            	break;
        }
        
        // True only if every entry was deleted; on the first failure, later entries are left
        // untouched.
        return bDeleted;
    }
}
