/*
 * Keeps a priority-ordered queue of pending dialogs for one activity and shows the entry at its
 * head on the UI thread. An entry is either a ready Dialog or a runtime permission request named
 * by an index into permissionStrings. showNextDialog() shows the head, and removeDialogForKey()
 * takes an entry out and dismisses it. showingDialogKey records which key is on screen and is
 * shared by the show, dismiss and ad-tracking paths. The activity is held weakly, so most
 * operations stop once it has been collected.
 */
package com.meldelix.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldelix.core.platform.DeviceInfo;
import com.meldelix.lh.Utils;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.wizardofoz.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleDialogManager {
    private static String TAG = SimpleDialogManager.class.getSimpleName();

    private static SimpleDialogManager INSTANCE = null;
    private final List<DialogWrapper> dialogList;
    /**
     * Weak so that the manager doesn't keep the activity alive. The show and dismiss paths check
     * it for null before each post to the UI thread.
     */
    private final WeakReference<Activity> weakActivity;
    /**
     * Key of the entry now on screen, or DUMMY_DIALOG_KEY when none is. Showing an entry does not
     * remove it from dialogList.
     */
    private int showingDialogKey = DialogKey.DUMMY_DIALOG_KEY;

    private SimpleDialogManager(WeakReference<Activity> weakActivity) {
        this.weakActivity = weakActivity;
        dialogList = new ArrayList<>();
    }

    /**
     * Only the first activity is captured; later calls return the existing manager and ignore
     * their argument.
     */
    public static synchronized SimpleDialogManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            INSTANCE = new SimpleDialogManager(new WeakReference<>(activity));
        }
        return INSTANCE;
    }

    public boolean isDialogShowing() {
        return showingDialogKey != DialogKey.DUMMY_DIALOG_KEY;
    }

    public void dismissShowingDialog() {
        if (showingDialogKey == DialogKey.DUMMY_DIALOG_KEY) {
            Log.d(TAG, "Not dialog is showing");
            return;
        }
        dismissDialogForKey(showingDialogKey);
    }

    /**
     * Dismisses without removing the entry, so it stays queued and showNextDialog() would show it
     * again. An unknown key gives a null wrapper and only a log line.
     */
    public void dismissDialogForKey(int dialogKey) {
        DialogWrapper dialogWrapper = getDialogForKey(dialogKey).second;
        dismissDialog(dialogWrapper);
    }

    /**
     * Clears showingDialogKey whatever key is passed, even if a different entry was on screen. An
     * entry without a Dialog, such as a permission request, only has the key cleared.
     */
    private void dismissDialog(DialogWrapper dialogWrapper) {
        if (INSTANCE == null) {
            Log.d(TAG, "Not initialized");
            return;
        }

        if (dialogWrapper == null || INSTANCE.weakActivity.get() == null) {
            Log.d(TAG, "No more pending dialogs");
            return;
        }

        showingDialogKey = DialogKey.DUMMY_DIALOG_KEY;

        if (dialogWrapper.dialog != null) {
            INSTANCE.weakActivity.get().runOnUiThread(() -> dialogWrapper.dialog.dismiss());
            Log.d(TAG, "Show regular dialog for key: " + dialogWrapper.key);
        }
    }

    /**
     * Removes the first entry with this key, if there is one, then dismisses it; a missing key
     * only logs. The cast to int selects remove(int index), not remove(Object), which would search
     * for an Integer element.
     */
    public void removeDialogForKey(int dialogKey) {
        Pair<Integer, DialogWrapper> resultPair = getDialogForKey(dialogKey);
        if (resultPair.first >= 0) {
            dialogList.remove((int)resultPair.first);
        }
        dismissDialog(resultPair.second);
    }

    /**
     * Replacing keeps the entry's current list position and does not re-sort. The new wrapper gets
     * Priority.HIGH and no permission code, whatever the old entry had. A new key is added with
     * HIGH priority and sorted in.
     */
    public void addOrUpdateDialogForKey(int dialogKey, Dialog dialog) {
        Pair<Integer, DialogWrapper> resultPair = getDialogForKey(dialogKey);
        if (resultPair.first >= 0) {
            dialogList.set((int) resultPair.first, new DialogWrapper(dialogKey, dialog));
        } else {
            addDialogForKey(dialogKey, dialog);
        }
    }

    public void addDialogForKey(int dialogKey, Dialog dialog) {
        addDialogForKey(dialogKey, dialog, Priority.HIGH);
    }

    /**
     * Sorts ascending by raw value, so LOW(0) comes first, then HIGH(1), then MEDIUM(2).
     * Collections.sort is stable, so equal priorities keep insertion order. Example: adding HIGH
     * key 1001 and then LOW key 1004 gives [1004, 1001], and 1004 is shown first. Duplicate keys
     * are not rejected.
     */
    private void addDialogForKey(int dialogKey, Dialog dialog, Priority priority) {
        dialogList.add(new DialogWrapper(dialogKey, dialog, priority));
        Collections.sort(dialogList, (first, second) -> first.priority.raw - second.priority.raw);
    }

    private void addDialogForKey(int dialogKey, int permissionCode) {
        addDialogForKey(dialogKey, permissionCode, Priority.HIGH);
    }

    /**
     * Queues a permission request with no Dialog; showNextDialog() recognises it by its
     * permissionCode.
     */
    private void addDialogForKey(int dialogKey, int permissionCode, Priority priority) {
        dialogList.add(new DialogWrapper(dialogKey, null, priority, permissionCode));
        Collections.sort(dialogList, (first, second) -> first.priority.raw - second.priority.raw);
    }

    /**
     * Linear search that returns the first match as (index, wrapper), or (-1, null) when the key
     * is absent. Callers test the index before touching the list.
     */
    private Pair<Integer, DialogWrapper> getDialogForKey(int dialogKey) {
        for (int i = 0; i < dialogList.size(); i++) {
            if (dialogKey == dialogList.get(i).key) {
                return new Pair<>(i, dialogList.get(i));
            }
        }
        return new Pair<>(-1, null);
    }

    public static boolean showNextDialog() {
        return showNextDialog(false);
    }

    /**
     * Looks only at the head entry. Without forceShowDialog, a head whose key is already marked
     * showing is left alone and the method still returns true. The key is marked before the
     * UI-thread post, so a second call in between won't show the entry twice. A head with neither
     * a Dialog nor a permission code, such as the ad-tracking placeholder, has its key unmarked
     * and the method returns false.
     */
    private static boolean showNextDialog(boolean forceShowDialog) {
        if (INSTANCE == null) {
            Log.d(TAG, "Not initialized");
            return false;
        }

        if (INSTANCE.dialogList.isEmpty()) {
            Log.d(TAG, "No more pending dialogs");
            return false;
        }

        DialogWrapper dialogWrapper = INSTANCE.dialogList.get(0);

        if (INSTANCE.weakActivity.get() == null) {
            Log.d(TAG, "No more pending dialogs");
            return false;
        }

        if (INSTANCE.showingDialogKey == dialogWrapper.key && !forceShowDialog) {
            Log.d(TAG, "Dialog is showing now");
            return true;
        }
        INSTANCE.showingDialogKey = dialogWrapper.key;

        if (dialogWrapper.dialog != null) {
            INSTANCE.weakActivity.get().runOnUiThread(() -> dialogWrapper.dialog.show());
            Log.d(TAG, "Show regular dialog for key: " + dialogWrapper.key);
            return true;
        }

        // Passing fromDialog as true keeps showRequestPermission from queueing the same request
        // again.
        if (dialogWrapper.permissionCode != DialogKey.DUMMY_DIALOG_KEY) {
            INSTANCE.weakActivity.get().runOnUiThread(() -> showRequestPermission(dialogWrapper.permissionCode, true));
            Log.d(TAG, "Show permission request dialog for key: " + dialogWrapper.key);
            return true;
        }

        INSTANCE.showingDialogKey = DialogKey.DUMMY_DIALOG_KEY;
        return false;
    }

    /**
     * Indexed by permission id in showRequestPermission. Its eleven entries pair by position with
     * the eleven SystemPermissions values that the already-granted branch looks up.
     */
    private static String[]  permissionStrings = {Manifest.permission.READ_CALENDAR
        , Manifest.permission.CAMERA
        , Manifest.permission.GET_ACCOUNTS
        , Manifest.permission.ACCESS_FINE_LOCATION
        , Manifest.permission.RECORD_AUDIO
        , Manifest.permission.CALL_PHONE
        , Manifest.permission.LOCATION_HARDWARE
        , Manifest.permission.SEND_SMS
        , Manifest.permission.WRITE_EXTERNAL_STORAGE
        , Manifest.permission.READ_EXTERNAL_STORAGE
        , Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Declaration order matches the explicit values 0 to 10, so values()[id] and getValue() agree.
     */
    public enum SystemPermissions {
        CALENDAR(0),
        CAMERA(1),
        CONTACTS(2),
        LOCATION(3),
        MICROPHONE(4),
        PHONE(5),
        SENSORS(6),
        SMS(7),
        READ_STORAGE(8),
        WRITE_STORAGE(9),
        NOTIFICATION_PERMISSION(10);

        private final int value;
        private SystemPermissions(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void showRequestPermission(int permissionId) {
        showRequestPermission(permissionId, false);
    }

    /**
     * An id at or beyond the array length does nothing. If the permission is not yet granted, this
     * asks the system with requestCode equal to the id. Unless it was called from showNextDialog,
     * it also queues a permission entry keyed by that id. If the permission is already granted, it
     * reports success to Utils at once, using the enum at that position.
     */
    public static void showRequestPermission(int permissionId, boolean fromDialog) {
        if (INSTANCE == null || INSTANCE.weakActivity.get() == null) {
            Log.d(TAG, "Not initialized");
            return;
        }
        
        Activity activity = INSTANCE.weakActivity.get();

        // Request permissions at run-time
        if (permissionStrings.length > permissionId) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permissionStrings[permissionId]) != PackageManager.PERMISSION_GRANTED) {
                if (INSTANCE == null) {
                    Log.d(TAG, "Not initialized");
                    return;
                }

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionStrings[permissionId])) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permissionStrings[permissionId]},
                            permissionId);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permissionStrings[permissionId]},
                            permissionId);
                }

                if (!fromDialog) {
                    INSTANCE.addDialogForKey(permissionId, permissionId);
                }
            } else {
                Utils.requestPermissionsResult(SimpleDialogManager.SystemPermissions.values()[permissionId], true);
            }
        }
    }

    private native void suspendNativeDialogs();

    private static final String KEY_AD_ID_REQUEST_DETERMINED = "ad_id_request_determined";

    /**
     * Does nothing once the shared preference records a decision. Otherwise it reserves the
     * IDFA_SETTINGS slot with a null dialog, and claims the on-screen key if nothing is showing,
     * so isDialogShowing() reports busy. It then reads the device setting on a new thread and
     * returns to the UI thread. A value of 0 leads to the prompt; any other value removes the
     * placeholder, which also clears showingDialogKey.
     */
    public static void requestTrackingAuthorization() {
        if (INSTANCE == null || Utils.getSharedPreference("LocalUserConfigData", KEY_AD_ID_REQUEST_DETERMINED, false) == true ) {
            Log.d("meldelix/lh/Utils", "User has made decision so stop checking ad id tracking status");
            return;
        }
        INSTANCE.addOrUpdateDialogForKey(DialogKey.IDFA_SETTINGS, null);

        if (!INSTANCE.isDialogShowing()) {
            INSTANCE.showingDialogKey = DialogKey.IDFA_SETTINGS;
        }

        new Thread(() -> {
            final int adTrackingEnabled = DeviceInfo.isAdvertisingTrackingEnabled();
            final Activity activity = INSTANCE.weakActivity.get();
            activity.runOnUiThread(() -> {
                if (adTrackingEnabled == 0) {
                    showAdTrackingRequestDialog(activity);
                } else {
                    INSTANCE.removeDialogForKey(DialogKey.IDFA_SETTINGS);
                    Log.d("meldelix/lh/Utils", "Ad id tracking status: " + adTrackingEnabled + ", so dont show request dialog");
                }
            });
        }).start();
    }

    /**
     * Records the decision before the user answers, so later requestTrackingAuthorization() calls
     * stop even if the app exits with the prompt open. The dialog is not cancelable, so only its
     * two buttons close it, and both remove the IDFA entry.
     */
    public static void showAdTrackingRequestDialog(final Context context) {
        Utils.setSharedPreference("LocalUserConfigData", KEY_AD_ID_REQUEST_DETERMINED, true);

        AlertDialog adTrackingRequestDialog = new AlertDialog.Builder(context)
          .setTitle(R.string.ad_id_request_title_text)
          .setMessage(R.string.ad_id_request_message_text)
          .setPositiveButton(R.string.settings_text, (dialog, which) -> {
            navigateToAdsSettings(context);
            INSTANCE.removeDialogForKey(DialogKey.IDFA_SETTINGS);
          })
          .setNegativeButton(R.string.cancel_text, (dialog, which) -> INSTANCE.removeDialogForKey(DialogKey.IDFA_SETTINGS))
          .setCancelable(false)
          .create();

        // Replaces the placeholder in place. The forced show is needed because showingDialogKey
        // may already equal IDFA_SETTINGS, which would otherwise make showNextDialog() return
        // early. The entry shown is whichever one is at the head of the queue.
        INSTANCE.addOrUpdateDialogForKey(DialogKey.IDFA_SETTINGS, adTrackingRequestDialog);
        showNextDialog(true);
    }

    public static void navigateToAdsSettings(final Context context) {
        // Opens the top-level system settings screen. FLAG_ACTIVITY_NEW_TASK lets a non-activity
        // context start it, and any failure to start is logged and swallowed.
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.d("meldelix/lh/Utils", "Failed to start Settings/Privacy");
        }
    }

    // AGE GATE
    private static final String KEY_AGE_GATE_PASSED = "user_age_gate";
    private static final String KEY_AGE_GATE_FAIL_DATE = "user_age_gate_fail_date";
    private static final String KEY_AGE_GATE_FAIL_NUM = "user_age_gate_fail_num";

    public static class DialogKey {
        /**
         * Marks both "no dialog on screen" and "no permission code". The fixed keys start at 1001,
         * which keeps them apart from permission entries keyed by ids 0 to 10.
         */
        public static final int DUMMY_DIALOG_KEY = -9999;
        public static final int AGE_GATE_POPUP = 1001;
        public static final int AGE_GATE_QUIT = 1002;
        public static final int AGE_GATE_UNDER = 1003;
        public static final int MESSAGE_BOX = 1004;
        public static final int IDFA_SETTINGS = 1005;
    }

    /**
     * Sort order follows raw, not declaration order: LOW, then HIGH, then MEDIUM.
     */
    public enum Priority {
        LOW(0),
        HIGH(1),
        MEDIUM(2);

        private final int raw;
        private Priority(int raw) {
            this.raw = raw;
        }
    }

    /**
     * Holds either a Dialog or a permission code; permissionCode is DUMMY_DIALOG_KEY for plain
     * dialogs.
     */
    public static class DialogWrapper {
        private int key;
        private Dialog dialog;
        private Priority priority;
        private int permissionCode;

        DialogWrapper(int key, Dialog dialog) {
            this(key, dialog, Priority.HIGH);
        }

        DialogWrapper(int key, Dialog dialog, Priority priority) {
            this(key, dialog, priority, DialogKey.DUMMY_DIALOG_KEY);
        }

        DialogWrapper(int key, Dialog dialog, Priority priority, int permissionCode) {
            this.key = key;
            this.dialog = dialog;
            this.priority = priority;
            this.permissionCode = permissionCode;
        }
    }

    /**
     * Builds a title-less, non-cancelable dialog from a layout resource on the main activity and
     * sets its window to fullscreen. The dialog is returned without being added to the queue.
     */
    private static Dialog createGenericDialog(int xmlRef) {
        Dialog ageGateDialog = new Dialog(WozContextHelper.getMainActivity(), R.style.ThemeDialogCustom);
        ageGateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ageGateDialog.setContentView(xmlRef);
        ageGateDialog.setCancelable(false);

        Utils.setFullscreenView(true, ageGateDialog.getWindow().getDecorView());
        return ageGateDialog;
    }
}
