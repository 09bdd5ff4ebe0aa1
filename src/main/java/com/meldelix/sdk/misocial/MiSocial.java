/*
 * Gives games one static entry point for social networks and routes each call to a per-network
 * SocialNetworkDelegate. initialize must run first to build the single instance, which holds the
 * application context, the user session manager, the shared Cache and a map of delegates keyed by
 * SNID. The entry points that call checkInitialized throw IllegalStateException before that.
 * connectToSN creates the delegate for a network and then connects it on the UI thread. Calls that
 * need a delegate, such as disconnect, connection state, requests and achievements, work only for
 * networks set up this way. Activity results go to every registered delegate, zid lookups go to
 * the Zids service, and permission requests go straight to FacebookWrapper.
 */
package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.Zids;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.sn.delegates.AnonymousDelegate;
import com.meldelix.sdk.sn.delegates.FacebookDelegate;
import com.meldelix.sdk.sn.delegates.GooglePlayDelegate;
import com.meldelix.sdk.sn.delegates.SocialNetworkDelegate;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class abstracts out the interfaces exposed by Meldelix's sub-social sdk for facebook, google and such to one unified interface.
 */
public class MiSocial
{
    /**
     * These request codes are public for callers. handleActivityResult does not filter on them and
     * passes every code to all delegates.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    public static final int REQUEST_CODE_RESOLVE_CONNECTION_ERROR = 1002;
    public static final int REQUEST_CODE_ERROR_DIALOG = 1003;
    public static final int REQUEST_CODE_SHOW_ACHIEVEMENTS = 1004;
    public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
    public static final String FRICTIONLESS_KEY = "frictionless";
    public static final String PERMISSIONS_KEY = "permissions";

    /**
     * Passed through requestNewPublishPermissions to FacebookWrapper. getValue is package-private,
     * so only code in this package reads the integer.
     */
    public enum DefaultAudience
    {
        NONE(0),
        ONLY_ME(10),
        FRIENDS(20),
        EVERYONE(30);

        private int value;

        private DefaultAudience(int value)
        {
            this.value = value;
        }

        int getValue()
        {
            return this.value;
        }
    }

    private static final String TAG = "MiSocial";

    /**
     * Assigned once by initialize and returned by getInstance; no code here resets it.
     */
    private static MiSocial sMiSocialInstance;

    static final int DEFAULT_FRIENDS_LIMIT = 50;

    static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
    static final String DAPI_SESSION_KEY_ZID = "key_zid";
    static final String DAPI_SESSION_KEY_HASH = "hash";
    static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";

    private final Context mContext;
    private final UserSessionManager mSessionManager;
    private final String mZLiveAppId;
    private final Cache mCache;
    /**
     * Holds at most one delegate per SNID. Entries are added only by
     * initializeSocialNetworkDelegate, and a later entry for the same network replaces the earlier
     * one.
     */
    private Map<SNID, SocialNetworkDelegate> mSocialNetworkDelegates;

    /**
     * Creates the singleton that registers a game to be mi-socialable
     * @param context The context whose application context is used
     * @param zLiveAppId AppId for the game as assigned by zLive
     * @throws InvalidParameterException
     */
    private MiSocial(Context context,
                    String zLiveAppId) throws InvalidParameterException
    {
        // The application context is kept instead of the given one, so the long-lived singleton
        // does not hold an Activity. The same context goes to the session manager and Cache.
        mContext = context.getApplicationContext();
        mZLiveAppId = zLiveAppId;
        mSessionManager = UserSessionManager.getInstance(mContext);
        mCache = Cache.getSharedInstance(mContext);
        mSocialNetworkDelegates = new HashMap<SNID, SocialNetworkDelegate>();
    }

    /**
     * Shared guard for the static entry points. It reports a missing initialize call as
     * IllegalStateException, while getInstance uses InvalidParameterException for the same state.
     */
    private static void checkInitialized()
    {
        if (sMiSocialInstance == null)
        {
            throw new IllegalStateException("MiSocial not initialized");
        }
    }

    /**
     * Connects to the underlying social network's sdk
     * @throws InvalidParameterException
     */
    public static void connectToSN(final Activity activity,
                                final SNID snID,
                                final String appId,
                                final Bundle arguments,
                                final SocialResponseListener<String> responseListener) throws InvalidParameterException
    {
        // Arguments are checked before initialization, so bad input is reported even when
        // initialize has not run.
        if (activity == null)
        {
            throw new InvalidParameterException("Activity can't be null");
        }

        if (responseListener == null)
        {
            throw new InvalidParameterException("Listener required for callbacks");
        }

        if (TextUtils.isEmpty(appId))
        {
            throw new InvalidParameterException("Valid appId required for connecting to sn");
        }

        checkInitialized();

        // The delegate is built on the calling thread before the task is posted, so the lookup
        // inside run always finds it. Each call builds a new delegate, replacing any existing one
        // for this network.
        sMiSocialInstance.initializeSocialNetworkDelegate(activity, snID);

        // Run on UI thread
        activity.runOnUiThread(new Runnable()
        {
            // runOnUiThread runs this at once when already on the UI thread and posts it
            // otherwise, so connectToSN can return before connecting starts. The outcome is
            // reported only through responseListener.
            @Override
            public void run()
            {
                // Connect through the SN delegate
                sMiSocialInstance.getSocialNetworkDelegate(snID).connectToSN(appId, arguments, responseListener);
            }
        });
    }

    /**
     * Connects to the underlying social network's sdk without extra arguments
     * @throws InvalidParameterException
     */
    public static void connectToSN(final Activity activity,
                                final SNID snID,
                                final String appId,
                                final SocialResponseListener<String> responseListener) throws InvalidParameterException
    {
        // Delegates to the full overload with null arguments, so it has the same checks and
        // threading.
        connectToSN(activity, snID, appId, null, responseListener);
    }

    /**
     * Needs a delegate created by an earlier connectToSN for snid; otherwise
     * getSocialNetworkDelegate throws IllegalStateException.
     */
    public static void disconnectFromSN(SNID snid, SocialResponseListener<Integer> responseListener) throws InvalidParameterException
    {
        if (responseListener == null)
        {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();

        sMiSocialInstance.getSocialNetworkDelegate(snid).disconnectFromSN(responseListener);
    }



    /**
     * returns the version of the Facebook Graph API's version the SDK is using.
     *
     * @return - Facebook Graph API version
     */
    public static String getFacebookGraphAPIVersion()
    {
        return FacebookWrapper.getFacebookGraphAPIVersion();
    }


    /**
     * Get the static instance
     *
     * @return instance
     */
    public static synchronized MiSocial getInstance() throws InvalidParameterException
    {
        // Synchronized like initialize, so a caller never sees a partly assigned instance through
        // this method.
        if (sMiSocialInstance == null)
        {
            throw new InvalidParameterException("miSocial isn't initialized");
        }
        return sMiSocialInstance;
    }

    /**
     * Get sessionMap for a session
     * @param snID sn of user
     * @return sessionMap
     */
    public static HashMap<String, Object> getSessionMap(SNID snID)
    {
        checkInitialized();

        // Returns null when the session manager has no session for that network, instead of
        // failing.
        if (!sMiSocialInstance.mSessionManager.hasSession(snID))
        {
            return null;
        }

        return sMiSocialInstance.mSessionManager.getSession(snID).getSessionMap();
    }

    /**
     * Map the snuid to a zid asynchronously, reporting errors through the listener
     * @throws InvalidParameterException
     */
    public static void getZidOnSN(SNID sn, String snUid, final SocialResponseListener<String> listener) throws InvalidParameterException
    {
        if (listener == null)
        {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }

        checkInitialized();

        // The Zids mapping takes a batch of ids, so the single snuid is wrapped in a one-element
        // array.
        JSONArray ids = new JSONArray();
        ids.put (snUid);
        // The wrapper turns the batch result into a single zid, and it stops exceptions from the
        // caller's listener from propagating into the Zids callback.
        Zids.getSharedInstance(sMiSocialInstance.mContext, sMiSocialInstance.mZLiveAppId).map(sn, ids, new SocialResponseListener<ArrayList<Friend>>()
        {
            @Override
            public void onError(int errorCode, String errorMessage)
            {
                try
                {
                    listener.onError(errorCode, errorMessage);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }

            @Override
            public void onRequestComplete(ArrayList<Friend> zids)
            {
                String zid = null;

                // Only the first mapped Friend is used, which matches the one id sent. A null or
                // empty result goes to the else branch.
                if (zids != null && zids.size() >= 1)
                {
                    zid = zids.get(0).mZid;
                    try
                    {
                        listener.onRequestComplete(zid);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
                else
                {
                    // An empty mapping is reported as an error with a fixed code, so the listener
                    // always gets exactly one callback.
                    listener.onError(420, "Couldn't get user's zid for fb sn");
                }
            }
        });
    }

    public static void handleActivityResult (int requestCode, int resultCode, Intent data) throws IllegalStateException
    {
        // Does nothing when MiSocial is not initialized, so it can be called from every
        // onActivityResult without a check.
        if (MiSocial.sMiSocialInstance != null)
        {
            sMiSocialInstance.authorizeSNCallbacks(requestCode, resultCode, data);
        }
    }

    public boolean hasSocialNetworkDelegate(SNID snID)
    {
        return mSocialNetworkDelegates.containsKey(snID);
    }

    /**
     * Registers a game to be mi-socialable
     * @param context The context whose application context is used
     * @param zLiveAppId AppId for the game as assigned by zLive
     * @throws InvalidParameterException
     */
    public static synchronized void initialize (Context context, String zLiveAppId) throws InvalidParameterException
    {
        // Arguments are validated on every call. Only the first valid call creates the instance,
        // and later calls, even with a different app id, change nothing.
        if (context == null)
        {
            throw new InvalidParameterException("Context is required for registering game with MiSocial");
        }

        if (TextUtils.isEmpty(zLiveAppId))
        {
            throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
        }

        if (sMiSocialInstance == null)
        {
            sMiSocialInstance = new MiSocial(context, zLiveAppId);
        }
    }

    public static boolean isConnectedToSN(SNID snID)
    {
        checkInitialized();
        // Throws IllegalStateException when no delegate exists for the network, rather than
        // returning false.
        return sMiSocialInstance.getSocialNetworkDelegate(snID).isConnected();
    }

    public static boolean isInitialized()
    {
        return sMiSocialInstance != null;
    }

    public static long lastInviteDateForFriend(SNID snID, String friendId)
    {
        checkInitialized();

        // Returns -1 when no invite was recorded; otherwise it returns the millisecond time stored
        // when the request went out.
        return sMiSocialInstance.mCache.lastRequestTimeForFriend(snID, friendId);
    }

    /**
     * Does not call checkInitialized and uses no delegate, so it works before initialize and
     * before connectToSN.
     */
    public static void requestNewPublishPermissions(Activity activity, JSONArray publishPermissions, DefaultAudience audience, final SocialResponseListener<JSONArray> listener) throws InvalidParameterException
    {
        if (publishPermissions == null)
        {
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null)
        {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // Copies the JSON array into a string list, skipping null entries. Any JSONException while
        // reading becomes InvalidParameterException, so nothing is requested on bad input.
        ArrayList<String> readPermissions = new ArrayList<String>();
        if (publishPermissions != null)
        {
            try
            {
                for (int i = 0, size = publishPermissions.length(); i < size; i++)
                {
                    String permission = publishPermissions.getString(i);
                    if (permission != null)
                    {
                        readPermissions.add(permission);
                    }
                }
            }
            catch (JSONException jsonException)
            {
                throw new InvalidParameterException("Unable to parse JSON permissions");
            }
        }

        FacebookWrapper.requestNewPublishPermissions(activity, readPermissions, audience, listener);
    }

    /**
     * Follows the same conversion and error rules as requestNewPublishPermissions, without an
     * audience, and likewise goes straight to FacebookWrapper.
     */
    public static void requestNewReadPermissions(Activity activity, JSONArray readPermissions, final SocialResponseListener<JSONArray> listener) throws InvalidParameterException
    {
        if (readPermissions == null)
        {
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null)
        {
            throw new InvalidParameterException("listener required for callbacks");
        }

        ArrayList<String> readPermissionList = new ArrayList<String>();
        if (readPermissions != null)
        {
            try
            {
                for (int i = 0, size = readPermissions.length(); i < size; i++)
                {
                    String permission = readPermissions.getString(i);
                    if (permission != null)
                    {
                        readPermissionList.add(permission);
                    }
                }
            }
            catch (JSONException jsonException)
            {
                throw new InvalidParameterException("Unable to parse JSON permissions");
            }
        }

        FacebookWrapper.requestNewReadPermissions(activity, readPermissionList, listener);
    }


    /**
     * Show the request dialog to choose friends.
     * Behavior changes depending on the sn.
     *
     * @param activity - owner activity
     * @param snid - sn id
     */
    public static void sendRequestToFriendsWithSnuids(final Activity activity,
                                            final SNID snid,
                                            final JSONArray friendSnUids,
                                            final String requestMessage,
                                            final String actionTitle,
                                            final Bundle data,
                                            final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) throws InvalidParameterException
    {
        if (listener == null)
        {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null)
        {
            throw new InvalidParameterException("activity required to display the dialog for sending requests");
        }


        // An empty recipient array is rejected as well as a null one, so the dialog is never
        // opened without recipients.
        if (friendSnUids == null || friendSnUids.length() == 0)
        {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter friendZids");
        }

        if (TextUtils.isEmpty(requestMessage))
        {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
        }

        if (TextUtils.isEmpty(actionTitle))
        {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
        }


        // Initialization is checked on the caller's thread, after every argument check.
        checkInitialized();

        // Run on UI thread
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The delegate is looked up inside the UI task, so a network never connected fails
                // there with IllegalStateException and not in the caller. The listener is then not
                // called.
                SocialNetworkDelegate delegate = sMiSocialInstance.getSocialNetworkDelegate(snid);

                delegate.sendRequestToFriendsWithSnuids(friendSnUids, requestMessage, actionTitle, data, listener);
            }
        });
    }

    /**
     * Both achievement calls need a delegate from an earlier connectToSN for snid.
     */
    public static void showAchievementsForSn(SNID snid)
    {
        checkInitialized();
        sMiSocialInstance.getSocialNetworkDelegate(snid).showAchievements();
    }

    public static void unlockAchievementOnSn(SNID snid, String achievementId)
    {
        checkInitialized();
        sMiSocialInstance.getSocialNetworkDelegate(snid).unlockAchievement (achievementId);
    }

    /**
     * Every delegate receives every result, in HashMap order, and each one decides whether the
     * request code concerns it.
     */
    public void authorizeSNCallbacks (int requestCode, int resultCode, Intent data) throws IllegalStateException
    {
        for (Map.Entry<SNID, SocialNetworkDelegate> entry : mSocialNetworkDelegates.entrySet())
        {
            entry.getValue().authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * The containsKey check turns a missing network into IllegalStateException, so callers never
     * get null back.
     */
    public SocialNetworkDelegate getSocialNetworkDelegate(SNID snid)
    {
        if (!mSocialNetworkDelegates.containsKey(snid))
        {
            throw  new IllegalStateException("SocialNetworkDelegate is not intialized");
        }

        return mSocialNetworkDelegates.get(snid);
    }

    public String getZLiveAppId()
    {
        return mZLiveAppId;
    }

    /**
     * Registers a new delegate for the network, replacing any old one. The old delegate is dropped
     * without being disconnected.
     */
    private SocialNetworkDelegate initializeSocialNetworkDelegate(Activity activity, SNID snid)
    {
        switch (snid)
        {

            case Facebook:
                mSocialNetworkDelegates.put(snid, new FacebookDelegate(activity, mContext, mSessionManager, mCache));
            break;

            case GooglePlay:
                mSocialNetworkDelegates.put(snid, new GooglePlayDelegate(activity, mContext, mSessionManager, mCache));
            break;

            case Anonymous:
                mSocialNetworkDelegates.put(snid, new AnonymousDelegate(activity, mContext, mSessionManager, mCache));
            break;

            // Any SNID without a case is logged and rejected with InvalidParameterException. That
            // class is unchecked, so it reaches connectToSN's caller before anything is posted to
            // the UI thread.
            default:
                Log.e(TAG, "Unknown SN");
                throw new InvalidParameterException("Unknown SN id "+snid);
        }
        return mSocialNetworkDelegates.get(snid);
    }
}
