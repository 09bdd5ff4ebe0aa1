package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.internal.ServerProtocol;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {
    private static final int FB_FEED_REAUTH_ACTIVITY_CODE = 699;

    private static final String TAG = "FacebookWrapper";

    private static final String[] DEFAULT_PERMISSIONS = {"public_profile"};

    private static FacebookWrapper sWrapper = null;
    private static SocialUtil.SocialResponseListener<JSONArray> sReadPermissionsListener;
    private static SocialUtil.SocialResponseListener<JSONArray> sPublishPermissionsListener;

    public static final String KEY_NAME = "name";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_LINK = "link";

    public static final String KEY_TO = "to";
    public static final String KEY_SUGGESTIONS = "suggestions";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_NOTIFICATION = "notification_text";

    public static final String KEY_SOURCE = "source";
    public static final String KEY_MAX_RECIEPIENTS = "max_recipients";
    public static final String KEY_DATA = "data";
    public static final String KEY_EXCLUDE_IDS = "exclude_ids";
    public static final String KEY_FROM = "from";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PROPERTIES = "properties";

    public static final String KEY_REF = "ref";
    public static final String KEY_TRACKING_DATA = "data";

    public static final String KEY_APP_ID = "app_id";

    // used to Create/restore facebook Sessions with proper credentials
    private static final String SHARED_PREFERENCES = "fbwrapper_prefs";
    private static final String ID = "id";
    private static final String USER_NAME = "username";

    // Reference from app anchoring class/activity
    private Activity mCurrentActivity;

    // Application ctx
    private final Context mContext;

    // App store for persistent data
    private final SharedPreferences mPrefs;

    // for setting up and reactivating FB session
    private final FBTokenCache mFBTokenCache;
    private final Session.Builder mFBSessionBuilder;
    private final SessionStatusCallback mFBSessionStatusCallback;

    private Session mFBSession;

    private Bundle mFeedParameters;

    private SocialUtil.SocialResponseListener<Integer> mLoginListener;

    private SocialUtil.SocialResponseListener<ArrayList<Friend>> mFeedListener;

    // Optional callback interface for client apps to respond to whenever Facebook token is updated
    private ArrayList<FaceBookTokenUpdateListener> mTokenUpdateListeners;

    /**
     * The application context is retained so that the singleton does not hold on to a short-lived
     * activity. The token cache key includes the app id, so each app id has its own cached
     * session.
     */
    private FacebookWrapper(Context ctx, String appId) {
        mContext = ctx.getApplicationContext();
        mPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mFBSessionBuilder = new Session.Builder(ctx);
        mFBSessionBuilder.setApplicationId(appId);
        mFBSessionStatusCallback = new SessionStatusCallback();
        mFBTokenCache = new FBTokenCache(ctx, SHARED_PREFERENCES + "_tokencache_" + appId);
    }

    /**
     * Only the first call creates the instance; a later call with a different app id still returns
     * the wrapper built for the first id.
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String appId)
            throws InvalidParameterException {
        if(TextUtils.isEmpty(appId)) {
            throw new InvalidParameterException("AppId is required for FacebookWrapper");
        }
        if (sWrapper == null) {
            sWrapper = new FacebookWrapper(ctx, appId);
        }
        return sWrapper;
    }

    public static synchronized FacebookWrapper getInstance(Context ctx, String appId,
            String userId, String accessToken, Long expires)
            throws InvalidParameterException {
        // Stored credentials are overwritten on every call, even when the singleton already
        // existed.
        FacebookWrapper wrapper = getInstance(ctx, appId);
        wrapper.setAccessTokenAndExp(accessToken, expires);
        wrapper.setUserId(userId);
        return wrapper;
    }

    /**
     * Have to call this from the anchoring activity for the FacebookWrapper instance
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // The session callback is attached again before the result is forwarded so that the
        // resulting state change reaches onSessionStateChange. Results arrive only if an activity
        // was recorded by login; otherwise they are dropped.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            mFBSession.addCallback(mFBSessionStatusCallback);

            // forward the result to the session using the activity that started the login
            if (mCurrentActivity != null)
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);
        } else if (requestCode == FB_FEED_REAUTH_ACTIVITY_CODE) {
            mFBSession.addCallback(mFBSessionStatusCallback);
            if (mCurrentActivity != null)
                mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);
        }
    }

    /**
     * This reads the static active session, so it assumes login has already set one; with no
     * active session it cannot be evaluated.
     */
    private static boolean permissionsAlreadyGranted(List<String> permissions) {
        return Session.getActiveSession().getPermissions().containsAll(permissions);
    }

    private static JSONArray getPermissions(Session session) {
        List<String> permissions = session.getPermissions();
        JSONArray jsonPermissions = new JSONArray();
        for (String permission : permissions) {
            jsonPermissions.put(permission);
        }
        return jsonPermissions;
    }

    public static void requestNewPublishPermissions(Activity activity, List<String> permissions,
            MiSocial.DefaultAudience defaultAudience,
            SocialUtil.SocialResponseListener<JSONArray> listener) {
        Session session = Session.getActiveSession();
        // If every permission is already granted, the listener is called synchronously and no
        // request is made.
        if (permissionsAlreadyGranted(permissions)) {
            listener.onRequestComplete(getPermissions(session));
        } else {
            sPublishPermissionsListener = listener;

            // Audiences that are not mapped fall back to NONE.
            SessionDefaultAudience sessionDefaultAudience = SessionDefaultAudience.NONE;

            switch (defaultAudience) {
                case ONLY_ME:
                    sessionDefaultAudience = SessionDefaultAudience.ONLY_ME;
                    break;

                case FRIENDS:
                    sessionDefaultAudience = SessionDefaultAudience.FRIENDS;
                    break;

                case EVERYONE:
                    sessionDefaultAudience = SessionDefaultAudience.EVERYONE;
                    break;

                default:
                    break;
            }

            Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(activity, permissions);
            permissionsRequest.setDefaultAudience(sessionDefaultAudience);
            session.requestNewPublishPermissions(permissionsRequest);
        }
    }
    public static void requestNewReadPermissions(Activity activity, List<String> permissions,
            SocialUtil.SocialResponseListener<JSONArray> listener) {
        Session session = Session.getActiveSession();
        if (permissionsAlreadyGranted(permissions)) {
            listener.onRequestComplete(getPermissions(session));
        } else {
            sReadPermissionsListener = listener;
            session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, permissions));
        }
    }

    public static String getFacebookGraphAPIVersion() {
        return ServerProtocol.getAPIVersion();
    }

    /**
     * Helper method to get tracking parameters, sent along when app is launched from feed dialog
     *
     * @param callerData - URI sent to the OS when app is launched
     * @return Hashmap of all the query parameters from the data URI
     */
    public static HashMap<String, String> getTrackingParams(Uri callerData) {
        HashMap<String, String> trackingMap = null;
        if (callerData != null) {
            // track data on the query string
            String trackQueryParams = callerData.getQuery();
            if(!TextUtils.isEmpty(trackQueryParams)) {
                Log.d(TAG, "decoded track query params: " + trackQueryParams);
                // Each pair is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
                // Values are stored as they appear in the query and are not URL-decoded. Later
                // duplicate keys overwrite earlier ones. With no query string the method returns
                // null, not an empty map.
                String[] paramVals = trackQueryParams.split("&");
                trackingMap = new HashMap<String, String>(paramVals.length);
                for(String paramVal : paramVals) {
                    String param = paramVal.substring(0, paramVal.indexOf("="));
                    String val = paramVal.substring(paramVal.indexOf("=") + 1);
                    trackingMap.put(param, val);
                }
            }
        }
        return trackingMap;
    }

    /**
     * Posts a like on the given object through the Graph API.
     */
    public static void like(Activity activity, String actionId, Bundle params,
                            final SocialUtil.SocialResponseListener<Boolean> listener) {
        Request.Callback callback = new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    listener.onError(error.getErrorCode(), error.getErrorMessage());
                } else {
                    listener.onRequestComplete(true);
                }
            }
        };

        Request request = Request.newGraphPathRequest(
                Session.getActiveSession(),
                String.format("%s/likes", actionId),
                callback
        );
        request.setParameters(params);
        final Request likeRequest = request;

        // The batch is started from the UI thread of the given activity.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Request.executeBatchAsync(likeRequest);
            }
        });
    }

    public static JSONObject createFeedActionObject(String name, String link) {
        JSONObject action = new JSONObject();
        try {
            action.put(KEY_NAME, name);
            action.put(KEY_LINK, link);
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
        return action;
    }

    public static String[] getRequestIds(HashMap<String, String> values) {
        String[] requestIds = null;
        // The request_ids value is split on commas, so "1,2" gives {"1","2"}; null is returned
        // when the key is absent.
        if (values != null && values.size() >= 1 && values.containsKey("request_ids")) {
            requestIds = values.get("request_ids").split(",");
        }
        return requestIds;
    }

    public String getAccessToken() {
        return mPrefs.getString("access_token", null);
    }

    public long getAccessTokenExpTime() {
        return mPrefs.getLong("expires", 0);
    }

    private void setAccessTokenAndExp(String token, long expTime) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", token);
        editor.putLong("expires", expTime);
        SharedPreferencesCompat.apply(editor);
    }

    public String getUserId() {
        return mPrefs.getString(ID, null);
    }

    private void setUserId(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ID, id);
        SharedPreferencesCompat.apply(editor);
    }

    public String getUserName() {
        return mPrefs.getString(USER_NAME, null);
    }

    private void setUserName(String userName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_NAME, userName);
        SharedPreferencesCompat.apply(editor);
    }

    public boolean hasValidSession() {
        return mFBSession != null && mFBSession.isOpened();
    }

    // if there was an active open session close it and clear access token information
    public void logout(SocialUtil.SocialResponseListener<Integer> listener) {
        if (mFBSession != null) {
            mFBSession.closeAndClearTokenInformation();
            // Stored token and expiry are reset to null and 0, but the stored user id and name are
            // kept. With no session, nothing happens and the listener is not called.
            setAccessTokenAndExp(null, 0);

            Log.v(TAG, "Logout successful");
            mFBSession = null;
            listener.onRequestComplete(0);
        }
    }

    /**
     * Restores or creates the Facebook session and opens it for reading if needed. Either
     * onRequestComplete or onError of the listener will be called
     *
     * @param permissions - an array of strings representing the type of permissions requested By
     *                    Default the permissions represent only 'public_profile'
     * @throws InvalidParameterException - when the listener is absent
     */
    public void login(Activity activity, String[] permissions,
                      SocialUtil.SocialResponseListener<Integer> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Callback not specified for FacebookWrapper");
        }

        // A null permissions array means only public_profile is requested.
        permissions = permissions == null ? DEFAULT_PERMISSIONS : permissions;

        // The listener and activity are kept so that asynchronous session callbacks and
        // authorizeCallback can use them after this method returns.
        mLoginListener = listener;
        mCurrentActivity = activity;

        // The session is restored from the token cache first, and a new one is built only if
        // nothing can be restored.
        if (mFBSession == null) {
            Bundle bundleBuffer = mFBTokenCache.load();
            mFBSession = Session.restoreSession(mContext, mFBTokenCache, mFBSessionStatusCallback,
                                                bundleBuffer);

            if (mFBSession == null) {
                mFBSessionBuilder.setTokenCachingStrategy(mFBTokenCache);
                mFBSession = mFBSessionBuilder.build();
            }
        }
        // this activates the set active session. It could also be given to ongoing requests made
        // with FB APIs that require an 'active' session instance
        Session.setActiveSession(mFBSession);

        if (!mFBSession.isOpened()) {
            // A session that is not yet open and not closed is opened for reading; the result then
            // comes through onSessionStateChange. A closed session cannot be reopened, so 406 is
            // reported.
            if (!mFBSession.isClosed()) {
                mFBSession.openForRead(new Session.OpenRequest(activity)
                    .setPermissions(permissions)
                        .setCallback(mFBSessionStatusCallback));
            } else {
                // this Session can no longer be opened - should reset the _token_ from client
                // layer, check for changes in user's pw reset, user revoked perms etc
                listener.onError(406,
                    "Session was in CLOSED state - user either revoked permission or changed password");
            }
        } else {
            // An already open session goes straight to fetching the profile, which calls the
            // listener.
            getUserInfo(listener);
        }
    }

    /**
     * Convenience method to execute Graph API call and fetch user info
     *
     * @param reponseListener to invoke after the user info has been fetched [and saved in
     * SharedPreferences]
     */
    private void getUserInfo(final SocialUtil.SocialResponseListener<Integer> reponseListener) {
        // When the session is missing or not open, nothing is sent and the listener is never
        // called.
        if (mFBSession != null && mFBSession.isOpened()) {

            Request meRequest = Request.newMeRequest(mFBSession, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {

                    // The response is ignored unless it belongs to the current session; after a
                    // logout or a failed login replaced mFBSession, a late reply reports 407
                    // instead of overwriting the stored user id and name.
                    if (response.getRequest().getSession() == mFBSession) {
                        GraphObject graphObject = response.getGraphObject();

                        if (graphObject != null) {
                            setUserId((String) graphObject.getProperty(ID));
                            setUserName((String) graphObject.getProperty(USER_NAME));

                            // The open session is written back into the token cache bundle so that
                            // a later login can restore it through Session.restoreSession without
                            // prompting again.
                            Bundle bundle = mFBTokenCache.load();
                            Session.saveSession(mFBSession, bundle);
                            mFBTokenCache.save(bundle);

                        } else {
                            // A null graph object with no error attached falls through to
                            // onRequestComplete(0), so success does not guarantee the id and user
                            // name were stored.
                            if (response.getError() != null) {
                                // check if this error is fixable, else respond with normal pass-through/generic error
                                FacebookRequestError.Category category = response.getError().getCategory();
                                switch (category) {
                                    // Both authentication categories are reported as 406, the same
                                    // code login uses for a closed session, so the caller handles
                                    // them all by re-authenticating; every other error becomes
                                    // 407.
                                    case AUTHENTICATION_REOPEN_SESSION:
                                    case AUTHENTICATION_RETRY:
                                        Log.e(TAG, "Fb Auth error occurred during getUserInfo:" + category.toString()
                                                   + ", requesting reauthorization");
                                        //The SDK client will have to do the reauthentication
                                        reponseListener.onError(406,
                                                                response.getError().getErrorMessage());
                                        return;

                                    default:
                                        reponseListener
                                            .onError(407,
                                                "Unable to fetch logged in users profile info from FB");
                                        return;
                                }
                            }
                        }
                        reponseListener.onRequestComplete(0);

                    } else {
                        Log.e(TAG, "Unable to fetch logged in users profile info from FB");
                        reponseListener.onError(407,
                            "Unable to get user profile info from FB");
                    }
                }
            });
            Request.executeBatchAsync(meRequest);
        }
    }

    /**
     *
     * Post to a Feed-dialog
     *
     * Use this to publish a feed story where a dialog loads on top of the current
     * page presenting the user with an opportunity to edit or
     * simply publish the update to his newsfeed. The
     * user has to login before using this API
     *
     * @param context - an Activity that this dialog shld hang on to
     * @param to - string representing snuids, comma separated
     * @param name - (optional) name of the link
     * @param caption - (optional) caption for the link
     * @param description - (optional) description for the link and prompt to engage the user to click it
     * @param picture_url - (optional) link in http format, to a picture representing the link
     * @param properties - (optional) array of actions attached to the post
     * @param postLink - The web-link that will be posted
     * @param optParams - NVPs encapsuated in a Bundle. Values given through the other arguments override its entries
     * @param listener - to receive callback responses
     *
     * @throws InvalidParameterException - thrown if client is not logged in or context is missing
     */
    public void presentFeedDialog(Context context, String to, String name,
                                  String caption, String description, String picture_url,
                                  JSONArray properties, String postLink,
                                  Bundle optParams,
                                  SocialUtil.SocialResponseListener<String> listener)
            throws InvalidParameterException {
        if (optParams == null) {
            optParams = new Bundle(); // avoid null pointer exceptions
        }

        if (!TextUtils.isEmpty(to)){
            optParams.putString(KEY_TO, to);
        }

        if (!TextUtils.isEmpty(name)){
            optParams.putString(KEY_NAME, name);
        }

        if (!TextUtils.isEmpty(caption)) {
            optParams.putString(KEY_CAPTION, caption);
        }

        if (!TextUtils.isEmpty(description)) {
            optParams.putString(KEY_DESCRIPTION, description);
        }

        // With no picture, a fixed default URL is always sent.
        if (!TextUtils.isEmpty(picture_url)) {
            optParams.putString(KEY_PICTURE, picture_url);
        } else {
            // default fall-back when no picture is given
            optParams.putString(KEY_PICTURE, "https://www.studio.example");
        }

        // An empty properties array is omitted rather than sent as "[]".
        if (properties != null && properties.length() > 0) {
            optParams.putString(KEY_ACTIONS, properties.toString());
        }

        if (!TextUtils.isEmpty(postLink)) {
            optParams.putString(KEY_LINK, postLink);
        }

        // reusing the existing method
        presentFeedDialog(context, optParams, listener);
    }

    /**
     * Same as the feed dialog above, without a recipient
     */
    public void presentFeedDialog(Context context, String name,
                                  String caption, String description, String picture_url,
                                  JSONArray properties, String postLink,
                                  Bundle optParams,
                                  SocialUtil.SocialResponseListener<String> listener)
            throws InvalidParameterException {
        presentFeedDialog(context, null, name, caption, description, picture_url, properties, postLink,
                optParams, listener);
    }


    /**
     *
     * Post to a Feed-dialog
     *
     * Use this to publish a feed story where a dialog loads on top of the current
     * page presenting the user with an opportunity to edit or
     * simply publish the update to his newsfeed. The
     * user has to login before using this API
     *
     * @param context - an Activity that this dialog shld hang on to
     * @param parameters - NVPs encapsuated in a Bundle, passed to the dialog
     * @param listener - to receive callback responses
     *
     * @throws InvalidParameterException - thrown if client is not logged in or context is missing
     */
    public void presentFeedDialog(Context context, Bundle parameters,
                                  final SocialUtil.SocialResponseListener<String> listener)
            throws InvalidParameterException {
        String errMsg = null;

        if (listener == null) {
            Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
        }
        if (!hasValidSession()) {
            errMsg = "Need the user to log in before they can post to wall";
            throw new InvalidParameterException(errMsg);
        }
        if (context == null) {
            errMsg = "Need a context to display a feed request dialog";
            throw new InvalidParameterException(errMsg);
        }

        Log.d(TAG, "parameters: " + parameters.toString());
        // The dialog is attached to the activity recorded by the last login, not to the context
        // argument; the context is only checked for null.
        new WebDialog.FeedDialogBuilder(mCurrentActivity, mFBSession, parameters)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    if (error != null) {
                        Log.d(TAG, "presentFeedDialog - Unable to post feed due to FB error: ", error);
                        if (listener != null) {
                            listener.onError(425, error.getMessage());
                        }
                    } else {
                        // A successful completion may not include post_id, in which case the
                        // listener receives null.
                        String postId = values.getString("post_id");
                        Log.d(TAG, "presentFeedDialog - Successfully completed publishNewsFeedDialog with postid: "
                                   + postId);
                        if (listener != null) {
                            listener.onRequestComplete(postId);
                        }
                    }
                }
            }).build()
            .show();
    }

    /**
     *
     * Brings up a webDialog - allows you to create an app request with a custom list of
     * Recepient(s) /options. The user has to be logged in beforehand.
     *
     * @param context - in which the dialog hangs on
     * @param parameters - list containing recepients and other optional params (). Must contain KEY_MESSAGE
     * @param listener - to receive callback responses
     *
     * @throws InvalidParameterException - thrown if client is not logged in, context is missing or no message is given
     */
    public void presentRequestDialog(Context context, Bundle parameters, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            Log.w(TAG, "presentRequestDialog: listener not available- no callbacks will be made");
        }
        if (!hasValidSession()) {
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }
        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }
        // A message is required; parameters must not be null.
        if (!parameters.containsKey(KEY_MESSAGE)) {
            throw new InvalidParameterException("Need a 'Message' value to send a request");
        }

        new WebDialog.RequestsDialogBuilder(this.mCurrentActivity, mFBSession, parameters)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values,
                                       FacebookException error) {
                    if (error != null) {
                        Log.d(TAG, "presentRequestDialog - Unable to post feed due to FB error: ", error);

                        if (listener == null) {
                            return;
                        }
                        // A user cancel is reported as 428 so it can be told apart from other
                        // dialog failures, which use 427.
                        if (FacebookOperationCanceledException.class.isInstance(error)) {
                            listener.onError(428, "Facebook request dialog has been canceled by user!");
                        } else {
                            listener.onError(427,
                                error.getMessage());
                        }
                    } else {
                        String requestId = values.getString("request");
                        Log.d(TAG, "presentRequestDialog - Successfully completed sendRequestDialog with requestId: "
                                   + requestId);

                        Set<String> keys = values.keySet();
                        Log.d(TAG, "presentRequestDialog - Request sent to:  with keys: " + keys + " and values: " + values);

                        ArrayList<Friend> friends = getSnuidsFromDialogResponse(values);
                        HashMap<String, ArrayList<Friend>> responseMap = new HashMap<String, ArrayList<Friend>>();

                        // The results are keyed by the request id, and that id may be null.
                        responseMap.put(requestId, friends);

                        if (listener != null) {
                            listener.onRequestComplete(responseMap);
                        }
                    }
                }

            }).build().show();
    }

    /**
     * Convenience method to show Request dialog with specific Friends as recipients
     *
     * @param context - activity context holding the dialog
     * @param friends - list of Friend entries whose snuids (snuid == fbuserid for FB) are used
     * @param msgText - String meant to be summarized message shown in x-app mode
     * @param msgNotificationText - String, that occurs in instance of "notification_text"
     * @param optParams - additional params Should not contain KEY_TO and KEY_MESSAGE, they'll be overriden
     * @param listener - callback interface that returns the result(call-id/snuids) asynchronously
     *
     * @throws InvalidParameterException - when user's session is not valid  (logged-in)
     */
    public void presentRequestDialogToFriends(Context context, ArrayList<Friend> friends, String msgText, String msgNotificationText, Bundle optParams, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
            throws InvalidParameterException {
        if (optParams == null) {
            optParams = new Bundle();
        }
        if (friends != null && friends.size() > 0) {
            StringBuilder toIds = new StringBuilder();
            for(Friend friend:friends) {
                toIds.append(',').append(friend.mSNUID);
            }
            // Each id is prefixed with a comma and the leading one is dropped, so ids 1 and 2
            // become "1,2". An empty or null list leaves any caller-supplied KEY_TO in place.
            optParams.putString(KEY_TO, toIds.toString().substring(1));
        }
        // The message and notification text always overwrite the entries in optParams, even when
        // they are null.
        optParams.putString(KEY_MESSAGE, msgText);
        optParams.putString(KEY_NOTIFICATION, msgNotificationText);
        presentRequestDialog(context, optParams, listener);
    }

    /**
     * Convenience method to show Request dialog with Friends presented as suggestions(in a
     * taggable list_fashion)
     *
     * @param context - activity context holding the dialog
     * @param suggestions - list of Friend entries whose snuids (snuid == fbuserid for FB) are used
     * @param msgNotificationText - String, that occurs in instance of "notification_text"
     * @param msgText - String meant to be summarized message shown in x-app mode
     * @param optParams - additional params Should not contain KEY_SUGGESTIONS and KEY_MESSAGE, they'll be overriden
     * @param listener - callback interface that returns the result(call-id/snuids) asynchronously
     *
     * @throws InvalidParameterException - when user's session is not valid  (logged-in)
     */
    public void presentRequestDialogWithSuggestedFriends(Context context, ArrayList<Friend> suggestions,
                                                         String msgText, String msgNotificationText, Bundle optParams,
                                                         final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
            throws InvalidParameterException {
        if (optParams == null) {
            optParams = new Bundle(); // avoid null pointer exceptions
        }
        if (suggestions != null && suggestions.size() > 0) {
            StringBuilder toIds = new StringBuilder();
            for(Friend friend:suggestions) {
                toIds.append(',').append(friend.mSNUID);
            }
            optParams.putString(KEY_SUGGESTIONS, toIds.toString().substring(1));
        }
        optParams.putString(KEY_MESSAGE, msgText);
        optParams.putString(KEY_NOTIFICATION, msgNotificationText);
        presentRequestDialog(context, optParams, listener);
    }

    private ArrayList<Friend> getSnuidsFromDialogResponse(Bundle responseData) {
        Set<String> keys = responseData.keySet();
        ArrayList<Friend> toSnuids = new ArrayList<Friend>();

        for (String key:keys) {
            Log.d(TAG, "Key: " + key);
            // Recipients come back under keys that begin with "to" (for example "to[0]"), so a
            // prefix match is used and the order follows the bundle's key set. Each Friend is
            // built with a null first argument.
            if (key.startsWith(KEY_TO)) {
                Log.e(TAG, responseData.getString(key));
                toSnuids.add(new Friend(null, responseData.getString(key)));
            }
        }
        return toSnuids;
    }

    /**
     * Stores the new token and notifies the pending login and permission listeners
     */
    private void onSessionStateChange(Session session,
                                      SessionState state,
                                      Exception exception) {
        if (state.isOpened()) {
            String token = session.getAccessToken();
            Date expDate = session.getExpirationDate();
            // Token and expiry are persisted only when both are present, so a session that opens
            // without an expiration date leaves the stored values from the previous login
            // untouched.
            if (token != null && expDate != null) {
                setAccessTokenAndExp(token, expDate.getTime());
                // Only the OPENED transition fetches the profile; OPENED_TOKEN_UPDATED (after a
                // permission grant) refreshes the stored token but does not call the login
                // listener again.
                if (state == SessionState.OPENED && mLoginListener != null) {
                    getUserInfo(mLoginListener);
                }

                // The static permission listeners are cleared after one notification, so each
                // permission request reports exactly once; a second request made before the first
                // completes replaces the earlier listener, which is then never called.
                if (sReadPermissionsListener != null) {
                    sReadPermissionsListener.onRequestComplete(getPermissions(session));
                    sReadPermissionsListener = null;
                }

                if (sPublishPermissionsListener != null) {
                    sPublishPermissionsListener.onRequestComplete(getPermissions(session));
                    sPublishPermissionsListener = null;
                }
            }
        } else {
            // A non-open state without an exception (for example, an intermediate opening state)
            // produces no callback; only a failure reports an error, with code 0.
            if (mLoginListener != null) {
                // Check error scenarios
                if (exception != null) {
                    mLoginListener.onError(0, exception.getMessage());
                    // Dropping the session reference makes the next login restore from the token
                    // cache or build a fresh session instead of reusing a closed one.
                    mFBSession = null; // will ensure new session object is created next time round
                }
            }
        }
    }

    public void addTokenUpdateListener(FaceBookTokenUpdateListener listener)
        throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("tried to add null facebookUpdateListener");
        } else {
            if (mTokenUpdateListeners == null) {
                mTokenUpdateListeners = new ArrayList<FaceBookTokenUpdateListener>();
            }
            // Listeners are only collected here; duplicates are kept.
            mTokenUpdateListeners.add(listener);
        }
    }

    // forwards session state changes to the wrapper
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * Callback for when the Facebook token (used for API calls after authorization) is renewed/updated
     */
    public interface FaceBookTokenUpdateListener {
        public void onTokenUpdated(String token, long expiryTime);
    }
}
