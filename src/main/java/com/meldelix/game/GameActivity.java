/*
 * Base activity that starts the game's native layer and SDKs in a fixed order in onCreate, stores
 * itself in a static instance, and passes lifecycle, key, permission and activity-result events to
 * the managers it set up. On each resume it reads the current intent for notification taps,
 * incentive codes and store-open deep links. It forwards each of these to native methods and
 * clears the data it used, so a later resume does not replay it. Visibility is a static flag that
 * is set in onStart and cleared in onStop, and async tasks registered through addAsyncTask are
 * cancelled in onDestroy.
 */
package com.meldelix.game;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.tapjoy.Tapjoy;
import com.meldelix.ads.HeliumAdsManager;
import com.meldelix.authentication.FacebookService;
import com.meldelix.core.lifecycle.LifeCycleActivity;
import com.meldelix.core.util.PermissionUtil;
import com.meldelix.lh.CrashReportManager;
import com.meldelix.lh.DeviceInfo;
import com.meldelix.lh.MessageBox;
import com.meldelix.lh.NetworkManager;
import com.meldelix.lh.Utils;
import com.meldelix.payments.iap.AmazonIapAdapter;
import com.meldelix.sdk.cxx.CXXContext;
import com.meldelix.sdk.notifications.SystemNotificationChannel;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.fmod.FMOD;

public abstract class GameActivity extends LifeCycleActivity {

    /**
     * Name of the SharedPreferences file that holds the stacked-notification flag, read and
     * written by isStackNotifsEnabled and updateStackNotifs.
     */
    public static final String KEY_LOCAL_DATA = "LocalUserConfigData";
    private static final String KEY_STACKED_NOTIFS = "stack_user_notifs";
    /**
     * Set to true the first time a non-empty install referrer is read, so the referrer is checked
     * for an incentive at most once.
     */
    private static final String KEY_INCENTIVE_CLAIMED = "referrer_incentive_claimed";
    private static final String KEY_REFERRER_INCENTIVE = "InstallReferrerIncentive";

    /**
     * Assigned in onCreate after the managers are initialized, so it is null before the first
     * onCreate reaches that point; being static, it points at the most recently created instance.
     */
    private static GameActivity s_instance = null;
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before hideSystemUiCallback runs after a system UI visibility change
     * or a volume key press.
     */
    private int HIDE_SYSTEM_UI_DELAY_MILLI = 5000;
    /**
     * Static, so every caller of isActivityVisible sees the state from the latest onStart or
     * onStop.
     */
    private static boolean activityVisible = false;

    private SimpleDialogManager dialogManager;

    private static MeldelixKeyStore keyStore = null;
    private static FacebookService facebookService = null;

    /**
     * Static list shared by all instances; onDestroy cancels the tasks that are still running and
     * then empties the list.
     */
    private static ArrayList<AsyncTask<?,?,?>> asyncTasks = new ArrayList<>();

    /**
     * Implemented in native code; called with the notification guid and its genus extra once a
     * tapped notification is detected.
     */
    private static native void nativeNotificationOpened(boolean isNudge, String notifid, String genus );
    private static native void nativeRequestStore(String product, String source, String transaction_id);

    /**
     * Posted with a delay by the visibility listener and by the volume key handler; the listener
     * removes any pending copy before posting again.
     */
    private final Runnable hideSystemUiCallback = new Runnable() {
        @Override
        public void run() {
            Log.d("hideSystemUiCallback","use fullscreen");
        }
    };

    static {
        // Runs when the class is first loaded, before any onCreate, so both native libraries are
        // present before FMOD.init and the native methods are used.
        System.loadLibrary("bugsnag-ndk");
        System.loadLibrary("fmod");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        try {
            // Forces AsyncTask to load early; a failure is only logged, so startup continues.
            Class.forName("android.os.AsyncTask");
        }
        catch( Throwable t )
        {
            Log.d("GameActivity", "caught missing AsyncTask");
        }

        // Start of the onCreate timing; reportTiming at the end of onCreate logs and reports the
        // elapsed milliseconds.
        long startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Initialize Bugsnag
        Configuration bugsnagConfig = Configuration.load(this);
        bugsnagConfig.setLaunchDurationMillis(0L);
        Bugsnag.start(this, bugsnagConfig);

        FMOD.init(this);

        NetworkManager.sendAndroidProxySettingsToCurl(getContext());

        CXXContext.createCXXContext(this);

        DeviceInfo.initialize(getContext());
        com.meldelix.core.platform.DeviceInfo.initialize(getContext(), this);

        // ConfigManager has to come before HelpshiftManager, which reads ConfigManager.appConfig,
        // and before isADMLibraryAvailable is called, since it reads an app config property.
        ConfigManager.initialize(getContext());
        CrashReportManager.initialize(getApplicationContext());

        // keyStore and facebookService are static and are replaced on every onCreate.
        keyStore = new MeldelixKeyStore(getContext());
        facebookService = new FacebookService(getContext());
        // dialogManager must exist before onStop and onRequestPermissionsResult, which call it
        // without a null check.
        dialogManager = SimpleDialogManager.getInstance(this);

        ConnectionManager.initialize(getContext());
        MessageBox.initialize(getContext(), this);
        NetworkManager.initialize(getContext());
        com.meldelix.lh.Spinner.initialize(getContext(), this);
        Utils.initialize(getContext(), this);
        SocialNetworkManager.initialize(getContext(), this);
        InstallTrackerManager.initialize(this.getApplication());
        HelpshiftManager.initialize(this);
        ComplianceManager.initialize(this);
        HeliumAdsManager.initialize(this);

        // need to set the instance into gameactivity
        s_instance = this;

        // Also runs on every resume; because a handled link clears the intent data, the checkStore
        // call in the first onResume finds no data and returns at once.
        checkStore();

        if (keyStore != null) {
            MeldelixKeyStore.restoreSessionData();
        }
        if ("live".toLowerCase(Locale.ROOT).contains("amazon"))
            AmazonIapAdapter.initialize(this);

        // Registers the visibility listener on the window's decor view.
        UiChangeListener();
        reportTiming("onCreateTime", startTime);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Copies the base configuration and forces fontScale to 1, so the system font size setting
        // does not scale text; the override is applied before super.attachBaseContext.
        android.content.res.Configuration fontConfig = new android.content.res.Configuration(base.getResources().getConfiguration());
        fontConfig.fontScale = 1;
        applyOverrideConfiguration(fontConfig);
        super.attachBaseContext(base);
    }

    /**
     * Returns null until the first onCreate sets the instance.
     */
    public static GameActivity getInstance(){
        return s_instance;
    }

    /**
     * Returns false when the AppStore property is set to anything other than amazon (case
     * ignored); when it is missing or amazon, the result depends on whether the ADM class can be
     * loaded. Example: AppStore=google returns false without any class lookup.
     */
    public static boolean isADMLibraryAvailable() {
        String appStore = ConfigManager.getAppConfigProperty("AppStore");
        if (appStore != null && !appStore.equalsIgnoreCase("amazon"))
            return false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Detects only whether the class is on the classpath, not whether the services are installed
     * on the device.
     */
    public static boolean isGooglePlayServicesAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each visibility change restarts the delay: the pending callback is removed and posted again,
     * so only the last change within the delay leads to a run.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Log.d("UiChangeListener","visiblilty flag: "+visibility);
                        mHandler.removeCallbacks(hideSystemUiCallback);
                        mHandler.postDelayed(hideSystemUiCallback, HIDE_SYSTEM_UI_DELAY_MILLI);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys post the callback without removing a pending one, so two quick presses queue
        // two runs; the event still goes to super so the normal key handling happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mHandler.postDelayed(hideSystemUiCallback, HIDE_SYSTEM_UI_DELAY_MILLI);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mHandler.postDelayed(hideSystemUiCallback, HIDE_SYSTEM_UI_DELAY_MILLI);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        // The flag is set before super.onStart and cleared in onStop.
        setActivityVisible(true);
        super.onStart();
        Tapjoy.onActivityStart(this);
    }

    /**
     * Looks for a deep link whose path contains store-open and passes its host, path and query to
     * native code. Example: host shop, path /store-open and query id=5 call
     * nativeRequestStore("shop", "/store-open", "id=5").
     */
    private void checkStore()
    {
        //is there a store request ?
        Intent fromIntent = this.getIntent();
        fromIntent.getAction();
        Uri data = fromIntent.getData();

        // No data, as on an ordinary launch, means there is no store request.
        if (data == null)
            return;
        String path = data.getPath();

        if( path.contains("store-open") )
        {
            String host = data.getHost();
            String query = data.getQuery();
            nativeRequestStore(host,path,query);

            //killing of the data to prevent relaunching it
            fromIntent.setData(null);
            this.setIntent( fromIntent );
        }
    }

    @Override
    protected void onResume() {
        // handleNotifications runs before super.onResume and checkStore runs after it, both on the
        // intent set by onNewIntent or by the launch.
        NetworkManager.sendAndroidProxySettingsToCurl(getContext());
        handleNotifications();
        super.onResume();
        checkStore();

    }

    /** Will get called when a notification is tapped and the RK activity relaunches.
     * Catch the notification intent here */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity intent lets the onResume that follows read the notification,
        // incentive and store data of the new intent instead of the launch intent.
        setIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        /* Dismiss all of the notifications when the app is paused. */
        NotificationManager nm = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses every notification this app is showing; the null check covers a missing
        // service.
        if (nm != null)
            nm.cancelAll();
    }


    @Override
    protected void onStop()
    {
        Tapjoy.onActivityStop(this);
        // Any dialog on screen is dismissed before the activity is marked invisible.
        dialogManager.dismissShowingDialog();
        setActivityVisible(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FMOD.close();

        /* Cancel any pending async tasks */
        try {
            if(asyncTasks != null && !asyncTasks.isEmpty()) {
                for(AsyncTask<?,?,?> task: asyncTasks) {
                    // Only tasks that are neither cancelled nor finished are cancelled, with
                    // interruption allowed; super.onDestroy sits in finally so it runs even if
                    // cancelling throws.
                    if(!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
                        task.cancel(true);
                    }
                }
                asyncTasks.clear();
            }
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to both handlers and then to super, whatever the request code.
        facebookService.handleActivityResult(requestCode, resultCode, data);
        SocialNetworkManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the value it just stored.
     */
    public static boolean setActivityVisible(boolean isVisible){
        activityVisible = isVisible;
        return activityVisible;
    }

    public static boolean isActivityVisible(){
        return activityVisible;
    }

    /**
     * Reads the notification tap and the incentive from the intent before clearing notifications
     * and the launcher badge count; a click is reported as incentive or normal only when the
     * intent came from a notification.
     */
    private void handleNotifications()
    {
        Intent intent = this.getIntent();

        boolean isPush = checkForNotificationIntent(intent);

        boolean hasIncentive = checkIncentiveGrant( intent );

        // remove notifications on resume
        NotificationManager nm = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            try {
                nm.cancelAll();
                ShortcutBadger.removeCount(getContext());

                if (isPush) {
                    if (hasIncentive) {
                        Utils.messageClick("notif", "ok", "recieved", "incentive", 0);

                    } else {
                        Utils.messageClick("notif", "ok", "recieved", "normal", 0);
                    }
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Takes everything after the first '=', URL-decodes it, then scans the &-separated pairs for
     * an incentive key (case ignored) and returns its value, or an empty string if there is none.
     * Example: utm=incentive%3Dgems%26x%3D1 decodes to incentive=gems&x=1 and returns gems. With
     * no '=', indexOf gives -1 and the whole string is used; an incentive key with no value throws
     * and returns an empty string.
     */
    private String getReferrerIncentive(String referrer)
    {
        // Prevent app crash due to failure of referrer code parsing
        try
        {
            String incent = "";

            int equalIdx = referrer.indexOf( '=' );
            String rhs = referrer.substring(equalIdx+1);
            rhs = Uri.decode(rhs);

            String[] args = rhs.split("&");
            for( String amp : args )
            {
                String[] lhsrhs = amp.split("=");
                if( lhsrhs[0].equalsIgnoreCase("incentive") )
                {
                    incent = lhsrhs[1];
                    break;
                }
            }
            return incent;
        }
        catch( Exception e )
        {
            return "";
        }
    }

    /**
     * The intent counts as a notification only when the channel returns a non-empty guid. isNudge
     * is true when there is a notif id but no send key; with a send key it is false even if both
     * are present.
     */
    private boolean checkForNotificationIntent( Intent intent )
    {
        boolean isNotificationIntent = false;

        boolean hasSimply = SystemNotificationChannel.hasNotifId(intent);
        boolean hasOldRK = SystemNotificationChannel.hasSendKey(intent);

        if(hasOldRK || hasSimply) {
            String guid = SystemNotificationChannel.handleNotificationIntent(intent);
            if (guid != null && !guid.isEmpty()) {
                isNotificationIntent = true;
                boolean isNudge = false;

                if( !hasOldRK )
                    isNudge = true;
                String metaData = getGenusMetaData(intent);

                nativeNotificationOpened( isNudge, guid, metaData);
            }
        }

        return isNotificationIntent;
    }
    /**
     * Checks three sources in order and stops at the first non-empty value: the stored install
     * referrer (only until the claimed flag is set), the incentive query parameter of the intent
     * data, then the incentive extra. A value other than undefined goes to nativeIncentivizedLink
     * and returns true; any exception returns false.
     */
    private boolean checkIncentiveGrant( Intent intent )
    {
        boolean link = false;
        try {

            // did we do this install via an incentivized referrer link ?
            String referrer = PrefUtils.INSTANCE.getReferrer();

            // Check for the incentive in the referrer only the first time we have a check against permanent storage
            SharedPreferences prefs = getContext().getSharedPreferences(KEY_REFERRER_INCENTIVE,
                    Context.MODE_PRIVATE);
            String extraIncentive = "";
            // The claimed flag is committed synchronously before parsing, so a non-empty referrer
            // is read once even if it holds no incentive.
            if( !prefs.getBoolean(KEY_INCENTIVE_CLAIMED, false)
                && !referrer.isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(KEY_INCENTIVE_CLAIMED, true);
                    edit.commit();
                }
                extraIncentive = getReferrerIncentive(referrer);
            }


            if (extraIncentive == null || extraIncentive.isEmpty()) {
                // look for it in the intent called into the main activity
                Uri data = intent.getData();
                if (data != null) {
                    extraIncentive = data.getQueryParameter("incentive");
                    // Data is cleared only when it held an incentive, so other deep links stay for
                    // checkStore.
                    if (extraIncentive != null && !extraIncentive.isEmpty())
                        intent.setData(null);
                }
            }

            if (extraIncentive == null || extraIncentive.isEmpty()) {
                // look for it in the intent extras
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    extraIncentive = extras.getString("incentive", "");
                    // The extra is blanked after reading, so the same intent does not grant again
                    // on the next resume.
                    intent.putExtra("incentive", "");
                }
            }

            if (extraIncentive != null
                    && !extraIncentive.isEmpty()
                    && !"undefined".equals(extraIncentive)) {
                nativeIncentivizedLink(extraIncentive);
                link = true;
            }
        }catch (Exception e){}

        return link;
    }

    /**
     * May return null when extras exist but have no genus key.
     */
    private String getGenusMetaData(Intent intent) {
        if(intent != null && intent.getExtras() != null)

            return intent.getExtras().getString("genus");
        else
            return "";
    }

    /**
     * Finished tasks stay in the list until onDestroy clears it.
     */
    public void addAsyncTask(AsyncTask<?,?,?> task) {
        asyncTasks.add(task);
    }

    /**
     * Returns the end time, which can serve as the start of a following measurement. Example:
     * start 1000 and now 1250 log and report 250 under descrip and return 1250.
     */
    public long reportTiming(String descrip, long startTimeMs)
    {
        long endTimeMs = System.currentTimeMillis();
        long deltaTime = endTimeMs - startTimeMs;


        Log.w( "Timer", descrip + " Time =  " + deltaTime );

        Utils.counterStats("game_stats",1,"create_timer",descrip,Long.toString(deltaTime),"","","");

        return endTimeMs;
    }

    /** Report the list of installed ecosystem games */
    public void reportEcosystem( ArrayList<String> games )
    {
        // One counter per game, each keyed by a hash of the name rather than the name itself; an
        // empty list reports nothing.
        for( String game : games )
        {
            Utils.counterStats("game_stats",1,"games_opened",Utils.MD5( "YOUR_MD5_SALT", game ),"","","","");
        }
    }

    /**
     * Any failure is ignored, so the stored setting may stay unchanged.
     */
    public static void updateStackNotifs(boolean yes) {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(KEY_LOCAL_DATA,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(KEY_STACKED_NOTIFS, yes);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to true when the key was never written or the preferences cannot be read.
     */
    public static boolean isStackNotifsEnabled() {
        boolean stack = true;
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(KEY_LOCAL_DATA,
                    Context.MODE_PRIVATE);
            stack = prefs.getBoolean(KEY_STACKED_NOTIFS, true);
        } catch (Exception e) {
        }
        return stack;
    }

    /**
     * result stays -1 for any permission without a case, so those return false; a check result of
     * 0 (PERMISSION_GRANTED) maps to true.
     */
    public boolean isSystemPermissionGranted(SimpleDialogManager.SystemPermissions systemPermissions) {
        int result = -1;
        switch (systemPermissions) {
            case CONTACTS:
                int hasContactsPermission = ContextCompat.checkSelfPermission(GameActivity.getInstance().getApplicationContext(),
                        Manifest.permission.GET_ACCOUNTS);
                result = hasContactsPermission != 0 ? -1 : 0;
                break;
            case READ_STORAGE:
                int hasReadStoragePermission = ContextCompat.checkSelfPermission(GameActivity.getInstance().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                result = hasReadStoragePermission != 0 ? -1 : 0;
                break;
            case WRITE_STORAGE:
                int hasWriteStoragePermission = ContextCompat.checkSelfPermission(GameActivity.getInstance().getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                result = hasWriteStoragePermission != 0 ? -1 : 0;
                break;

        }
        return result != -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is used as an index into SystemPermissions.values(), so requests must use
        // the enum ordinal as their code; any other code throws ArrayIndexOutOfBoundsException.
        SimpleDialogManager.SystemPermissions systemPermissions = SimpleDialogManager.SystemPermissions.values()[requestCode];
        dialogManager.removeDialogForKey(requestCode);
        switch (systemPermissions) {
            case CONTACTS:
                boolean isGranted = PermissionUtil.isPermissionGranted(grantResults);
                Utils.requestPermissionsResult(SimpleDialogManager.SystemPermissions.CONTACTS, isGranted);
                break;
            case READ_STORAGE:
                // Only a denial is reported for READ_STORAGE; a grant sends nothing.
                if (!PermissionUtil.isPermissionGranted(grantResults))
                    Utils.requestPermissionsResult(SimpleDialogManager.SystemPermissions.READ_STORAGE, false);
                break;
            case NOTIFICATION_PERMISSION:
                // The rationale is marked as shown before the result is reported.
                PushNotificationManager.setHasRationaleDisplayed(this);
                Utils.requestPermissionsResult(SimpleDialogManager.SystemPermissions.NOTIFICATION_PERMISSION, PermissionUtil.isPermissionGranted(grantResults));
                break;
        }
    }


    /**
     * Maps integer codes to variants; fromValue returns null, not Unknown, for a code with no
     * match. Example: fromValue(2) gives CurlSingleThreaded and fromValue(7) gives null.
     */
    public enum CurlVariant {
        Unknown(-1),
        Control(0),
        CurlMultiThreaded(1),
        CurlSingleThreaded(2);

        private final int value;

        public static CurlVariant fromValue(int value) {
            for (CurlVariant curlVariant : CurlVariant.values()) {
                if (curlVariant.value == value) {
                    return curlVariant;
                }
            }

            return null;
        }

        CurlVariant(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Implemented in native code; receives the incentive string found by checkIncentiveGrant.
     */
    public static native void nativeIncentivizedLink(String type);


}
