/*
 * Static helpers that let the game reach Android services: opening links, apps and app stores,
 * copying bundled assets into app storage, reading disk and memory figures, changing window flags,
 * sharing content, handing stats events to native code, and reading or writing SharedPreferences.
 * `initialize` stores the `Context` and `Activity` in static fields that almost every other method
 * reads, so it must run before any of them, or they fail with a `NullPointerException`. Asset
 * copies share one static buffer, and each copy locks it while streaming. Window and clipboard
 * changes are posted to the UI thread, so they may be called from any thread.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.facebook.internal.Utility;
import com.meldelix.core.activity.WebViewActivity;
import com.meldelix.game.ConfigManager;
import com.meldelix.game.SimpleDialogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

public class Utils {
	private static final String LOG_TAG = "Utils";

	/**
	 * Set only by `initialize` and used for starting intents, resolving app directories and
	 * reading preferences.
	 */
	private static Context context;
	/**
	 * Used for asset access, the package manager, UI-thread posting and window changes, so helpers
	 * that touch it need `initialize` to have run first.
	 */
	private static Activity activity;
	private static ActivityManager activityManager;
	/**
	 * One `MemoryInfo` object is created in `initialize` and refilled by every `getFreeMemory`
	 * call, so no new object is made per call.
	 */
	private static ActivityManager.MemoryInfo mi;

	/**
	 * A single 8 KB copy buffer shared by all asset copies; `copyRecursive` locks it so two
	 * threads never write into it at once.
	 */
	private static byte[] fileBuffer = new byte[8192];

	private static final String KEY_LOCAL_DATA = "LocalUserConfigData";

	/**
	 * Must run before the other helpers, because they read these static fields and none of them
	 * checks for null except `getFreeMemory`.
	 */
	public static void initialize(Context context, Activity activity) {
		Utils.context = context;
		Utils.activity = activity;
	    Utils.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    Utils.mi = new ActivityManager.MemoryInfo();
	}

	/**
	 * Returns false only when no installed activity can handle the `ACTION_VIEW` intent; the URI
	 * is parsed as given.
	 */
	public static boolean openURL(String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "Failed to open URL: " + url + " with error: " + e.toString());
			return false;
		}
	}

	/**
	 * Opens the URL inside the app's own `WebViewActivity`, which reads it from the "url" extra;
	 * any `Throwable` while starting it is logged and returns false.
	 */
	public static boolean openWebviewForURL(String url) {
		try {
			Intent webView = new Intent(activity, WebViewActivity.class);
			webView.putExtra("url", url);
			context.startActivity(webView);
			return true;
		} catch (Throwable throwable) {
			Log.e(LOG_TAG, "Failed to open url in webview with error: " + throwable.toString());
			return false;
		}
	}

	// Open another app
	public static boolean openApp(String packageName) {
		try {
			// Returns null when the package isn't installed or has no launcher activity, and the
			// method then returns false.
			Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

			if(appIntent != null) {
				context.startActivity(appIntent); // Open 1st activity
				return true;
			}
		} catch(Exception e) {
			Log.e(LOG_TAG,"Failed to open app: "+packageName+" with error: "+e.toString());
		}

		return false;
	}

	// Open the appStore
	public static boolean openAppStore(String packageName) {
		// The AppStore config value chooses the store, compared without case: "amazon", "samsung",
		// or anything else (including null) for the default store. Within each branch, the store
		// app's URI scheme is used when that store's package is installed; otherwise a web page is
		// used.
		String appStore = ConfigManager.getAppConfigProperty("AppStore");
		String uriString = null;
		if (appStore != null && appStore.equalsIgnoreCase("amazon")) {
			boolean amazonInstalled = true;
			try {
				context.getPackageManager().getPackageInfo("com.amazon.venezia", 0);
			} catch (PackageManager.NameNotFoundException anex) {
				amazonInstalled = false;
			}

			uriString = amazonInstalled ? "amzn://apps/android?p=" + packageName :
					"https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		} else if (appStore != null && appStore.equalsIgnoreCase("samsung")) {
			boolean samsungInstalled = true;
			try {
				context.getPackageManager().getPackageInfo("com.sec.android.app.samsungapps", 0);
			} catch (PackageManager.NameNotFoundException snex) {
				samsungInstalled = false;
			}

			uriString = samsungInstalled ? "samsungapps://ProductDetail/" + packageName :
					"https://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName;
		} else {
			boolean playstoreInstalled = true;
			try {
				context.getPackageManager().getPackageInfo("com.android.vending", 0);
			} catch (PackageManager.NameNotFoundException pnex) {
				playstoreInstalled = false;
			}

																						uriString = playstoreInstalled ? "market://details?id=" + packageName :
					"https://play.google.com/store/apps/details?id=" + packageName;
		}
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		// `NEW_TASK` lets the store open from a non-Activity context. `CLEAR_WHEN_TASK_RESET`
		// drops the store screen from this task when the task is reset.
		storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			context.startActivity(storeIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "Failed to open Intent: " + uriString + " with error: " + e.toString());
			// If the chosen store URI has no handler, the web URL for the same store is tried
			// once, and a second failure is only logged.
			String backupString = "";
			try {
				if (appStore != null && appStore.equalsIgnoreCase("amazon"))
					backupString = "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
				else if (appStore != null && appStore.equalsIgnoreCase("samsung"))
					backupString = "https://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName;
				else
					backupString = "https://play.google.com/store/apps/details?id=" + packageName;

				Intent backupStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(backupString));
				backupStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				context.startActivity(backupStoreIntent);
			} catch (ActivityNotFoundException exc) {
				Log.e(LOG_TAG, "Failed to open FALLBACK Intent: " + backupString + " with error: " + exc.toString());
			}
		}
		// Returns true whichever intent started, including when both failed.
		return true;
	}

	/**
	 * Empties the target by deleting it first, then copies from assets. If the delete fails,
	 * nothing is copied and false is returned.
	 */
	public static boolean copyDirectory(String sourceDirectory, String targetDirectory) {
		boolean success = deleteDirectory(targetDirectory);
		if (success) {
			success = copyRecursive(sourceDirectory, new File(targetDirectory));
		}
		return success;
	}

	public static boolean deleteDirectory(String directory) {
		return deleteRecursive(new File(directory));
	}

	public static boolean createDirectory(String directory) {
		File dir = new File(directory);
		// `mkdir` creates only the last path level, so this returns false when a parent directory
		// is missing.
		return dir.isDirectory() ? true : dir.mkdir();
	}

	public static boolean isDirectory(String directory) {
		File dir = new File(directory);
		return dir.isDirectory();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	public static String getCachesPath() {
		// Returns the app's internal files directory, not its cache directory, ending in "/" so a
		// file name can be appended directly.
		return new ContextWrapper(context).getFilesDir().getPath() + "/";
	}

	public static String[] getDirectoryContents(String path) {
		Log.d(LOG_TAG,"path = "+path);
		Log.d(LOG_TAG,"activity path = "+activity.getFilesDir());
		try {
			File dir = new File(path);
			File[] files = dir.listFiles();
			// An empty directory, a missing path and a path that is not a directory all end in
			// null, never an empty array.
			if(files != null && files.length > 0) {
				String[] result = new String[files.length];
				Log.d(LOG_TAG,"got file names");
				for(int i = 0; i < files.length; ++i) {
					Log.d(LOG_TAG,files[i].getName());
					result[i] = files[i].getName();
				}
				return result;
			}
		} catch(Throwable throwable) {
			Log.d(LOG_TAG,throwable.getMessage());
		}
		Log.d(LOG_TAG,"no files or problem");
		return null;
	}

	@SuppressWarnings("deprecation")
	public static long getFreeDiskspace() {
		File dir = null;
		boolean externalStorage = false;
		// Falls back to a path check when the package flags can't be read
		boolean checkPath = true;
		if(Build.VERSION.SDK_INT > 7) {
			PackageManager pm = activity.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				// Uses the manifest flag that marks the app as installed on external storage.
				externalStorage = (pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
				checkPath = false;
			} catch(PackageManager.NameNotFoundException nnf) {
				// fall back to the path check
			}
		}
		if(checkPath) {
			try {
				String path = context.getFilesDir().getAbsolutePath();
				// Example: "/data/data/pkg/files" starts with "/data/" and counts as internal,
				// while "/mnt/sdcard/pkg/files" counts as external.
				externalStorage = !path.startsWith("/data/") && (path.contains("/mnt/") || path.contains("/sdcard/"));
			} catch(Throwable throwable) {
				externalStorage = false;
			}
		}

		dir = externalStorage ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();

		StatFs stat = new StatFs(dir.getAbsolutePath());
		long freeSize = 0;
		if(Build.VERSION.SDK_INT >= 18) {
			freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			// Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096
			// bytes is 4,096,000,000, which is above the int maximum of 2,147,483,647.
			freeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		return freeSize;
	}

	/**
	 * Treats a null or missing target as already deleted and returns true. Children are deleted
	 * depth-first because `File.delete` only removes an empty directory, and the first failed
	 * deletion stops the walk with false.
	 */
	private static boolean deleteRecursive(File target) {
		if(target != null && target.exists()) {
			if(target.isDirectory()) {
				File[] files = target.listFiles();
				for(File file : files) {
					if(!deleteRecursive(file))
						return false;
				}
			}
			return target.delete();
		}
		return true;
	}

	/**
	 * Any source path containing a dot is opened as an asset file and streamed into the target.
	 * Otherwise it is treated as an asset folder and its children are copied recursively. Example:
	 * "data/levels" becomes a directory, and "data/levels/1.json" is copied as a file into it.
	 */
	private static boolean copyRecursive(String sourcePath, File target) {
		if(sourcePath.contains(".")) {
			try {
				InputStream in = activity.getAssets().open(sourcePath);
				OutputStream out = new FileOutputStream(target);
				int read = 0;
				// The lock keeps a concurrent copy from overwriting the shared buffer between its
				// read and its write.
				synchronized(fileBuffer) {
					while((read = in.read(fileBuffer)) > 0)
						out.write(fileBuffer, 0, read);
				}
				in.close();
				out.close();
			} catch(Exception exception) {
				Log.e(LOG_TAG, "Failed to copy file from: " + sourcePath + " to: " + target.getAbsolutePath() +
					" with error: " + exception.toString());
				return false;
			}
		} else {
			// The target folder is created, with any missing parents, before its children are
			// copied into it.
			if(!target.exists() && !target.mkdirs()) {
				Log.e(LOG_TAG, "Failed to create target directory: " + target.getAbsolutePath());
				return false;
			}
			String[] files = null;
			try {
				files = activity.getAssets().list(sourcePath);
			} catch(IOException exception) {
				Log.e(LOG_TAG, "Failed to query contents of directory: " + sourcePath +
					" with error: " + exception.toString());
				return false;
			}
			for(String file : files) {
				String childSourcePath = sourcePath + "/" + file;
				File childTarget = new File(target, file);
				if(!copyRecursive(childSourcePath, childTarget))
					return false;
			}
		}
		return true;
	}

	/**
	 * The meaning is inverted relative to the flag: true clears `FLAG_KEEP_SCREEN_ON` so the
	 * device may lock, and false keeps the screen on. Window flags are changed on the UI thread
	 * through `runOnUiThread`.
	 */
	public static void setAutolockActive(boolean isActive) {
		try {
			if(isActive) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Failed to set Autolock with error: " + e.toString());
		}
	}

	/**
	 * Below API 19 the options stay 0, which clears every system UI flag on the decor view.
	 */
	public static void setFullscreenView(boolean isFullscreen, View decorView) {
		int newUiOptions = 0;
		if(Build.VERSION.SDK_INT >= 19) {
			// Fullscreen hides the status and navigation bars in sticky immersive mode. Otherwise
			// content is still laid out behind the bars, but the bars stay visible.
			newUiOptions = isFullscreen ?
								Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE :
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		decorView.setSystemUiVisibility(newUiOptions);
	}

	public static long getUptime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * A `NameNotFoundException` from the lookup means the package is absent; any other exception
	 * is not caught here.
	 */
	public static boolean isAppInstalled(String packageName) {
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try
		{
		    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		    app_installed = false;
		}
		return app_installed ;
	}

	// Finishes the game activity, removes its task and kills the process
	public static void exitApp() {
		// `finishAndRemoveTask` exists from API 21; older versions only finish the activity, which
		// leaves the task in the recent list.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			activity.finishAndRemoveTask();
		} else {
			activity.finish();
		}
		try {
			// Killing the process ends it right away, so static state and native state are not
			// kept for a later launch.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Failed to kill the process" + t.getMessage());
		}
	}

	public static String MD5(String first, String second) {
		// The two strings are joined with no separator before hashing, so ("ab", "c") and ("a",
		// "bc") give the same hash.
		return Utility.md5hash(first + second);
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static void shareContent(String text, String fileName, String title) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// A non-empty file name shares that stored image with the text. An empty name shares plain
		// text only.
		if(!fileName.isEmpty()) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, saveImageToGallary(fileName));
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			// Lets the receiving app read the `FileProvider` content URI without holding storage
			// permission itself.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(shareIntent, "Share your achievement..."));
		} else {
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			shareIntent.putExtra(Intent.EXTRA_STREAM, text);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(shareIntent, "Share a referral link..."));
		}
	}

	/**
	 * Decodes the named file from internal storage and writes it as PNG into an app-specific
	 * external folder named by the AppStoreId config value. It then returns a `FileProvider` URI
	 * for that copy.
	 */
	protected static Uri saveImageToGallary(String fileName) {
		ContextWrapper cw = new ContextWrapper(context);
		String filePath = cw.getFilesDir().getPath() + "/" + fileName;

		Bitmap bitmap = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath());

		File dir = cw.getExternalFilesDir(null);
		File galleryDir = new File( dir.getAbsolutePath() + "/" + ConfigManager.getAppConfigProperty("AppStoreId") + "/");
		galleryDir.mkdirs();
		File imageFile = new File( galleryDir, fileName);
		imageFile.getParentFile().mkdirs();
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The authority is AppStoreId plus ".provider", and it must match a provider declared in
		// the manifest, or `getUriForFile` throws. The URI is returned even when writing the image
		// failed.
		return FileProvider.getUriForFile(context, ConfigManager.getAppConfigProperty("AppStoreId") + ".provider", imageFile);
	}

	public static long getUsedMemory() {
		long memory = 0;
		try {
			Debug.MemoryInfo myMemInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(myMemInfo);// put current info into myMemInfo
			// PSS values are in kilobytes, so they are multiplied by 1024 to give bytes; for
			// example, 150,000 KB gives 153,600,000 bytes. Any failure leaves 0.
			memory = (myMemInfo.getTotalPss() + myMemInfo.getTotalSwappablePss()) * 1024L;
		} catch (Exception e) {}
		return memory;
	}

	public static long getFreeMemory() {
		long freeMemory = 0;
		try {
			// Returns 0 when `initialize` has not run, because `activityManager` is still null.
			if (activityManager != null)
			{
				activityManager.getMemoryInfo(mi);
				// `availMem` is the memory free to the whole system, in bytes, not a figure for
				// this process alone.
				freeMemory = mi.availMem;
			}
		} catch (Exception e) {}
		return freeMemory;
	}

	/**
	 * Keys and values are appended without encoding, and each pair is followed by "&". For
	 * example, {a=1, b=2} gives "a=1&b=2&", and an empty map gives "". Pair order follows the
	 * map's iteration order.
	 */
	public static String buildQueryString(Map<String, String> params) {
		StringBuilder encodedParams = new StringBuilder();
		for (Map.Entry<String, String> entry: params.entrySet()) {
				 encodedParams.append(entry.getKey());
				 encodedParams.append("=");
				 encodedParams.append(entry.getValue());
				 encodedParams.append("&");
		}
		return encodedParams.toString();
	}

	public static void copyToClipboard(final String text) {
		// The clipboard is set on the UI thread, with the AppName config value as the clip's
		// label.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText(ConfigManager.getAppConfigProperty("AppName"), text);
				clipboardManager.setPrimaryClip(clipData);
			}
		});
	}

	private static native void nativeAssociateStats(String eventName, String variant, String lifecycle, String convertBundle,
											String convertKingdom, String product, String class_, int index, int levelStart);
	/**
	 * Passes every argument unchanged to the native method; the other stats and event wrappers
	 * below work the same way.
	 */
	public static void associateStats(String eventName, String variant, String lifecycle, String convertBundle,
										String convertKingdom, String product, String class_, int index, int levelStart)
	{
		Utils.nativeAssociateStats(eventName, variant, lifecycle, convertBundle,
									convertKingdom, product, class_, index, levelStart);
	}

	private static native void nativeCounterStats(String eventName, int amount, String counterType, String gridCategoryDetail,
											String eventType, String kingdom, String transactionId, String transactionSignature);
	public static void counterStats(String eventName, int amount, String counterType, String gridCategoryDetail,
									String eventType, String kingdom, String transactionId, String transactionSignature)
	{
		Utils.nativeCounterStats(eventName, amount, counterType, gridCategoryDetail,
									eventType, kingdom, transactionId, transactionSignature);
	}

	private static native void nativeMessageClick(String category, String eventName, String notificationId,
													String id, int giftAmt);
	public static void messageClick(String category, String eventName, String notificationId,
										String id, int giftAmt)
	{
		Utils.nativeMessageClick(category, eventName, notificationId,
									id, giftAmt);
	}

	private static native void nativeMilestoneStats(String milestoneId, String subgroup);
	public static void milestoneStats(String milestoneId, String subgroup)
	{
		Utils.nativeMilestoneStats(milestoneId, subgroup);
	}

	private static native void nativeRequestPermissionsResult(int permission, boolean accepted);
	public static void requestPermissionsResult(SimpleDialogManager.SystemPermissions permission, boolean accepted)
	{
		// The permission enum is sent to native code as its integer value from `getValue`.
		Utils.nativeRequestPermissionsResult(permission.getValue(), accepted);
	}

	private static native int nativeGetDeviceTypeID();
	public static int getDeviceTypeID()
	{
		return Utils.nativeGetDeviceTypeID();
	}

	private static final SharedPreferences getSharedPreferences(final String sharedName) {
		// `MODE_PRIVATE` keeps the preference file readable only by this app. Each named file is a
		// separate store.
		return context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getSharedPreferencesEditor(final String sharedName) {
		return getSharedPreferences(sharedName).edit();
	}

	public static void setSharedPreference(final String sharedName, final String key, final boolean value) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.putBoolean(key, value);
		// `commit` writes synchronously and blocks the calling thread until the write ends. Its
		// boolean result is not checked by any of these setters.
		editor.commit();
	}

	public static void setSharedPreference(final String sharedName, final String key, final float value) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void setSharedPreference(final String sharedName, final String key, final int value) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setSharedPreference(final String sharedName, final String key, final long value) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setSharedPreference(final String sharedName, final String key, final String value) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.putString(key, value);
		editor.commit();
	}

	public static void removeSharedPreference(final String sharedName, final String key) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor(sharedName);
		editor.remove(key);
		editor.commit();
	}

	public static boolean containsSharedPreference(final String sharedName, final String key) {
		return getSharedPreferences(sharedName).contains(key);
	}

	public static boolean getSharedPreference(final String sharedName, final String key, final boolean defaultValue) {
		// Returns the default when the key is absent. Reading a key that was stored as another
		// type throws `ClassCastException`, and the same holds for the other typed getters.
		return getSharedPreferences(sharedName).getBoolean(key, defaultValue);
	}

	public static float getSharedPreference(final String sharedName, final String key, final float defaultValue) {
		return getSharedPreferences(sharedName).getFloat(key, defaultValue);
	}

	public static int getSharedPreference(final String sharedName, final String key, final int defaultValue) {
		return getSharedPreferences(sharedName).getInt(key, defaultValue);
	}

	public static long getSharedPreference(final String sharedName, final String key, final long defaultValue) {
		return getSharedPreferences(sharedName).getLong(key, defaultValue);
	}

	public static String getSharedPreference(final String sharedName, final String key, final String defaultValue) {
		return getSharedPreferences(sharedName).getString(key, defaultValue);
	}
}
