package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.api.util.GwfTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixAccount {
    
    private static final String TAG = MeldelixAccount.class.getSimpleName();
    
    private static final String ACCOUNT_GET = "account.get";
    private static final String ACCOUNT_EXISTS = "account.exists";
    private static final String ACCOUNT_GET_OR_MIGRATE = "account.getOrMigrateAndLogin";
    private static final String ACCOUNT_CAN_MIGRATE_WITH_FB = "account.canMigrateWithFB";
    private static final String ACCOUNT_GET_OR_MIGRATE_WITH_FB = "account.getOrMigrateWithFB";
    private static final String ACCOUNT_IS_EMAIL_AVAILABLE = "account.isEmailAvailable";
    private static final String ACCOUNT_IS_USERNAME_AVAILABLE = "account.isUsernameAvailable";
    private static final String ACCOUNT_FORGOT_PASSWORD = "account.forgotPassword";
    private static final String ACCOUNT_LINK_USERNAME = "account.linkUsername";
    private static final String ACCOUNT_CREATE = "account.create";
    private static final String ACCOUNT_CREATE_AND_LOGIN = "account.createAndLogin";
    private static final String ACCOUNT_DELETE = "account.delete";
    private static final String ACCOUNT_VERIFY_EMAIL = "account.verifyEmail";
    private static final String ACCOUNT_SEND_VERIFICATION_EMAIL = "account.sendVerificationEmail";
    private static final String ACCOUNT_ADD_EMAIL = "account.addEmail";
    private static final String ACCOUNT_REMOVE_EMAIL = "account.removeEmail";
    private static final String ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN = "account.getOrMigrateFromGWFAndLogin";
    private static final String ACCOUNT_GET_GWF_TOKEN = "account.getGWFToken";
    private static final String ACCOUNT_CHANGE_PASSWORD = "account.changePassword";
    
    private static final String PLAYER_ID_GET = "playerid.get";
    private static final String PLAYER_ID_ASSIGN = "playerid.assign";
    private static final String PLAYER_ID_REMOVE = "playerid.remove";
    
    private static MeldelixAccount mAccount;
    private final Context mContext;
    
    private MeldelixAccount(Context context) {
        mContext = context;
    }
    
    /**
     * Internal method to execute a DAPI Call, handle the errors and send the results to the listener
     * @param snid the social network id that is doing the request for
     * @param apiMethod what DAPI method to call
     * @param data the data json to use for the DAPI call
     * @param responseListener the listener for successful or error results
     * @throws InvalidParameterException If no user session is found for the snid
     * @throws IllegalStateException
     */
    private void executeDapiCall(final SNID snid, final String apiMethod, final JSONObject data,
            final ResponseListener<DAPIResponse> responseListener)
            throws InvalidParameterException, IllegalStateException {
        // The session lookup comes first, so a missing session throws InvalidParameterException
        // before any request is built. Callers catch only JSONException, so this exception reaches
        // whoever called the public method, on the caller's thread.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
        if(session == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
        Log.d(TAG, String.valueOf(data.names()));
        Log.d(TAG, apiMethod);
        // The session supplies the app id, the DAPI token and the DAPI user. These are what make
        // this an authenticated call, unlike executePublicDapiCall.
        DAPIRequest request = new DAPIRequest("https://api.social-games.example/", apiMethod, data.toString(), 
                session.mAppId, snid, session.getDapiToken(), session.getDapiUser(), responseListener);
        // init runs before every request, so ConnectionManager is ready even when no other code
        // has set it up. mContext is the application context kept by getSharedInstance.
        ConnectionManager.INSTANCE.init(mContext);
        // The request runs asynchronously. Results arrive only through responseListener, never as
        // a return value or an exception here.
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
    
    /**
     * Internal method to execute a public DAPI Call (doesn't require authentication)
     * @param snid the social network id that is doing the request for
     * @param apiMethod what DAPI method to call
     * @param data the data json to use for the DAPI call
     * @param responseListener the listener for successful or error results
     */
    private void executePublicDapiCall(final SNID snid, final String apiMethod, final JSONObject data,
            final ResponseListener<DAPIResponse> responseListener) {
        // No session is read and no token is sent, so these methods work before login and never
        // throw for a missing session. The snid argument is not used in this method.
        DAPIRequest request = new DAPIRequest("https://api.social-games.example/", apiMethod, data.toString(), null,
                responseListener);
        Log.d(TAG, String.valueOf(data.names()));
        Log.d(TAG, apiMethod);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
    
    /**
     * Get a static MeldelixAccount instance
     * @param context any context; its application context is kept
     * @return static MeldelixAccount instance
     */
    public synchronized static MeldelixAccount getSharedInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create only one instance.
        // Later calls return that instance whatever context they pass.
        if(mAccount == null) {
            // Only the application context is kept, so the singleton does not hold on to an
            // Activity passed in as the context.
            mAccount = new MeldelixAccount(context.getApplicationContext());
        }
        
        return mAccount;
    }
    
    /**
     * Check to see if an account with the supplied email exists.
     * @param snid the social network id that is doing the request for
     * @param email
     * @param listener returns the response data of the call
     */
    public void accountExists(SNID snid, String email, final SocialResponseListener<String> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            // With org.json, putting a null value removes the key, so a null email sends a body
            // without "email" and no error is raised here.
            postData.put("email", email);
            // This call is public, so it can be made before any session exists.
            executePublicDapiCall(snid, ACCOUNT_EXISTS, postData, new AccountExistsResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check if account exists", e);
            // A JSON build failure is reported to the same listener as a server error, with this
            // fixed code and the exception message.
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Associate an additional email address
     * @param snid the social network id that is doing the request for
     * @param email Email to add
     * @param primary Make the specified email address primary (optional)
     * @param listener returns the response string of the call
     */
    public void addEmail(SNID snid, String email, Boolean primary, final SocialResponseListener<String> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            // A null primary drops the key from the body rather than sending false.
            postData.put("primary", primary);
            executeDapiCall(snid, ACCOUNT_ADD_EMAIL, postData, new StringResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Assign a new player ID association with a game network
     * @param snid the social network id that is doing the request for
     * @param appId game network app id
     * @param networkId network id
     * @param playerId player ID
     * @param listener
     *
     * @deprecated
     */
    @Deprecated
    public void assignPlayerId(SNID snid, String appId, String networkId, String playerId,
            final SocialResponseListener<Boolean> listener) {
        // The three ids always go together in one body. A null value drops its key.
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("appId", appId);
            postData.put("networkId", networkId);
            postData.put("playerId", playerId);
            executeDapiCall(snid, PLAYER_ID_ASSIGN, postData, new PlayerIdBooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Checks whether the current facebook auth can be migrated.
     * @param appId specify an app Id to test if this facebook account has been migrated to the specified app (optional).
     * @param listener will return an {@link com.meldelix.api.util.AuthAccountInfo} holding the username and email
     * from the response.
     */
    public void canMigrateWithFB(String appId, final SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            // appId is sent only when given. Without it the server checks the Facebook auth in
            // general rather than for one app.
            if (appId != null) {
                postData.put("appId", appId);
            }

            // The snid is fixed to Facebook, so a Facebook session must exist or executeDapiCall
            // throws.
            executeDapiCall(SNID.Facebook, ACCOUNT_CAN_MIGRATE_WITH_FB, postData,
                    new CanMigrateWithFBResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check FB account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Change an account password. Must have valid credentials.
     * @param snid the social network id that is doing the request for
     * @param password Current password
     * @param newPassword New Password
     * @param listener returns true on successful changed password
     */
    public void changePassword(SNID snid, String newPassword, String password,
            final SocialResponseListener<Boolean> listener) {
        
        final JSONObject postData = new JSONObject();
        
        try {
            // The current password is sent as "password" and the replacement as "newPassword".
            postData.put("password", password);
            postData.put("newPassword", newPassword);
            executeDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to change password", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Change an account password. Must have a forgot password token
     * @param snid the social network id that is doing the request for
     * @param email Email of the account
     * @param newPassword The new password for the account
     * @param token Reset Token
     * @param listener returns true on successful changed password
     */
    public void changePassword(SNID snid, String email, String newPassword, String token,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("token", token);
            postData.put("email", email);
            postData.put("newPassword", newPassword);
            // Both overloads call the same DAPI method. The token in the body is what sets this
            // request apart from the authenticated one.
            executePublicDapiCall(snid, ACCOUNT_CHANGE_PASSWORD, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable change password", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Create a new Meldelix account using an email address
     * 
     * @param snid the social network id that is doing the request for
     * @param email Email address to associate with account.
     * @param password Password to associate with account
     * @param username Meldelix username
     * @param listener returns {@link com.meldelix.api.util.AuthTokenInfo} Object with the auth token from the response.
     */
    public void create(SNID snid, String email, String password, String username,
            final SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            postData.put("password", password);
            postData.put("username", username);
            executePublicDapiCall(snid, ACCOUNT_CREATE, postData, new AccountCreateResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Create account and get authentication tokens
     * 
     * @param snid the social network id that is doing the request for
     * @param appId for the game's Meldelix id.
     * @param email for the meldelix account
     * @param password for the meldelix account
     * @param username for the meldelix account
     * @param birthday for the meldelix account (optional)
     * @param listener returns {@link com.meldelix.api.util.AuthTokenInfo} with a valid auth token.
     */
    public void createAndLogin(SNID snid, String appId, String email, String password, String username,
            String birthday, final SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject postData = new JSONObject();
        try {
            postData.put("email", email);
            postData.put("password", password);
            postData.put("appId", appId);
            postData.put("username", username);
            // birthday is the only optional field. Email, password, appId and username are always
            // put, and any of them that is null is dropped.
            if (birthday != null) {
                postData.put("birthday", birthday);
            }
            executePublicDapiCall(snid, ACCOUNT_CREATE_AND_LOGIN, postData,
                    new AccountCreateAndLoginResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Delete a Meldelix account. Must have a valid token authorized.
     * @param snid the social network id that is doing the request for
     * @param password Password for the Meldelix account
     * @param listener returns true if call is successful
     */
    public void delete(SNID snid, String password, final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("password", password);
            // This is authenticated: the session token picks the account and the password confirms
            // it.
            executeDapiCall(snid, ACCOUNT_DELETE, postData,
                    new BooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to delete account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Resets a forgotten Meldelix account. 
     * @param snid the social network id that is doing the request for
     * @param appId for the Meldelix account
     * @param email for the Meldelix account
     * @param listener returns true if call is successful
     */
    public void forgotPassword(SNID snid, String appId, String email, final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            postData.put("appId", appId);
            // This is public, since a user who has forgotten the password has no session.
            executePublicDapiCall(snid, ACCOUNT_FORGOT_PASSWORD, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable retrieve password", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Get account info by zids
     * @param snid the social network id that is doing the request for
     * @param zids the zids to retrieve account info on
     * @param listener returns a list of {@link com.meldelix.api.util.AuthAccountInfo} objects
     */
    public void get(SNID snid, ArrayList<String> zids, final SocialResponseListener<ArrayList<AuthAccountInfo>> listener) {
        final JSONObject postData = new JSONObject();
        try {
            // The list is sent as a JSON array under "zids". The reply is parsed as an array with
            // one entry per account.
            postData.put("zids", new JSONArray(zids));
            executeDapiCall(snid, ACCOUNT_GET, postData, new AccountInfoResponseListHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Get account info by email
     * @param snid the social network id that is doing the request for
     * @param email
     * @param listener
     */
    public void getByEmail(SNID snid, String email, final SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        
        try {
            params.put("email", email);
            // The same DAPI method serves the zid list, email, username and zid lookups. Only the
            // key in the body differs, and this one is parsed as a single object.
            executeDapiCall(snid, ACCOUNT_GET, params, new AccountInfoResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Get account info by username
     * @param snid the social network id that is doing the request for
     * @param username
     * @param listener
     */
    public void getByUserName(SNID snid, String username, final SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        
        try {
            params.put("username", username);
            executeDapiCall(snid, ACCOUNT_GET, params, new AccountInfoResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Get account info by zid
     * @param snid the social network id that is doing the request for
     * @param zid
     * @param listener
     */
    public void getByZid(SNID snid, String zid, final SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        
        try {
            params.put("zid", zid);
            executeDapiCall(snid, ACCOUNT_GET, params, new AccountInfoResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    
    /**
     * Get a gwf token for a gwf account.
     * @param snid the social network id that is doing the request for
     * @param email of the gwf account
     * @param password of the gwf account
     * @param zpid of the gwf auth
     * @param listener Returns {@link com.meldelix.api.util.GwfTokenInfo} 
     */
    public void getGwfToken(SNID snid, String email, String password, String zpid,
            final SocialResponseListener<GwfTokenInfo> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            postData.put("password", password);
            postData.put("zpid", zpid);
            // This is public, with the email, password and zpid acting as the credentials. The
            // reply is parsed into a GwfTokenInfo.
            executePublicDapiCall(snid, ACCOUNT_GET_GWF_TOKEN, postData, new GetGwfTokenResponseHandler(listener,
                    403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get gwf account", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Either get the account and log in to it or migrate details to new account.
     * 
     * @param snid the social network id that is doing the request for
     * @param appId for the game's Meldelix id (optional)
     * @param email Email address from old account (optional)
     * @param password Password from old account (optional)
     * @param newUsername Username for new account (optional)
     * @param newEmail Email address for new account (optional)
     * @param newPassword Password for new account (optional)
     * @param listener Returns {@link com.meldelix.api.util.AuthTokenInfo} with a valid auth token.
     */
    public void getOrMigrateAndLogin(SNID snid, String appId, String email, String password, String newUsername,
            String newEmail, String newPassword, final SocialResponseListener<AuthTokenInfo> listener) {
        // Every field is optional and only non-null values are sent. The server decides between
        // logging in and migrating from whichever fields are present.
        final JSONObject postData = new JSONObject();
        
        try {
            
            if (appId != null) {
                postData.put("appId", appId);
            }
            if (email != null) {
                postData.put("email", email);
            }
            if (password != null) {
                postData.put("password", password);
            }
            if (newUsername != null) {
                postData.put("newUsername", newUsername);
            }
            if (newEmail != null) {
                postData.put("newEmail", newEmail);
            }
            if (newPassword != null) {
                postData.put("newPassword", newPassword);
            }
            // This is public. Credentials come from the body, not from a session.
            executePublicDapiCall(snid, ACCOUNT_GET_OR_MIGRATE, postData,
                    new GetOrMigrateAccountAndLoginResponseHandler(listener, 403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Migrate old gwf auth to new Meldelix account.
     * 
     * @param snid the social network id that is doing the request for
     * @param appId for the game's Meldelix id (optional)
     * @param gwfTokenName name of the old gwf token
     * @param gwfToken token from the old gwf auth
     * @param username username to be set in new account (optional)
     * @param email Email to be associated with new account (optional)
     * @param password New password to be set with new account (optional)
     * @param birthday New birthday to be set with new account (optional)
     * @param listener Returns {@link com.meldelix.api.util.AuthTokenInfo} with a valid auth token.
     */
    public void getOrMigrateFromGWFAndLogin(SNID snid, String appId, String gwfTokenName, String gwfToken,

            String username, String email, String password, String birthday,
            final SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            // The token name and token are always put. A null in either drops its key. All other
            // fields are sent only when non-null.
            postData.put("gwfTokenName", gwfTokenName);
            postData.put("gwfToken", gwfToken);
            if (username != null) {
                postData.put("username", username);
            }
            if (email != null) {
                postData.put("email", email);
            }
            if (password != null) {
                postData.put("password", password);
            }
            if (birthday != null) {
                postData.put("birthday", birthday);
            }
            if (appId != null) {
                postData.put("appId", appId);
            }
            // The handler for this call has its own reply layout, with master and regular tokens,
            // and its own error message format.
            executePublicDapiCall(snid, ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN, postData,
                    new GWFHoistedAccountCreateAndLoginResponseHandler(listener, 403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to hoist gwf account", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Get the account for the current facebook auth or migrate it to a new Meldelix account.
     * 
     * @param appId for the game's Meldelix id.
     * @param newUsername username to be set in new account
     * @param newEmail Email to be associated with new account
     * @param newPassword New password to be set with new account
     * @param newBirthday New birthday to be set with new account (optional)
     * @param listener Returns {@link com.meldelix.api.util.AuthAccountInfo} of the account.
     */
    public void getOrMigrateWithFB(String appId, String newUsername, String newEmail, String newPassword,
                String newBirthday, final SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            // appId, username, email and password are put unconditionally. Only newBirthday is
            // checked for null before sending.
            postData.put("appId", appId);
            postData.put("newUsername", newUsername);
            postData.put("newEmail", newEmail);
            postData.put("newPassword", newPassword);
            if (newBirthday != null) {
                postData.put("newBirthday", newBirthday);
            }
            // The snid is fixed to Facebook, so this needs a Facebook session.
            executeDapiCall(SNID.Facebook, ACCOUNT_GET_OR_MIGRATE_WITH_FB, postData,
                    new GetOrMigrateWithFBAccountResponseHandler(listener, 403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Get player id associated with account 
     *
     * @param snid the social network id that is doing the request for
     * @param networkIds (optional)
     * @param appIds (optional)
     * @param validNetworkSnids (optional)
     * @param listener
     */
    @Deprecated
    public void getPlayerId(SNID snid, ArrayList<String> networkIds, ArrayList<String> appIds,
            ArrayList<String> validNetworkSnids, final SocialResponseListener<String> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            // Each filter list is sent only when non-null, as a JSON array.
            if (networkIds != null) {
                postData.put("networkIds", new JSONArray(networkIds));
            }
            if (appIds != null) {
                postData.put("appIds", new JSONArray(appIds));
            }
            
            if (validNetworkSnids != null) {
                postData.put("validNetworkSnids", new JSONArray(validNetworkSnids));
            }
            
            // The handler returns the "playerIds" object of the first list entry as a JSON string.
            executeDapiCall(snid, PLAYER_ID_GET, postData, new PlayerIdGetResponseHandler(listener,
                    403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /** Checks if an email is available. 
     * @param snid the social network id that is doing the request for
     * @param email to check
     * @param listener Returns true if email address is available. False if taken email.
     */
    public void isEmailAvailable(SNID snid, String email, final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            // "throws" is always false. The availability result comes back as the boolean data
            // value and is handled by BooleanResponseHandler.
            postData.put("throws", false);
            executePublicDapiCall(snid, ACCOUNT_IS_EMAIL_AVAILABLE, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Checks if a username is available. 
     * @param snid the social network id that is doing the request for
     * @param username
     * @param listener Returns true if username is available. False if username is taken.
     */
    public void isUsernameAvailable(SNID snid, String username, final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("username", username);
            // "throws" is always false here as well.
            postData.put("throws", false);
            executePublicDapiCall(snid, ACCOUNT_IS_USERNAME_AVAILABLE, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check username", e);
            listener.onError(429, e.getMessage());
        }
        
    }
    
    /**
     * Assign a new username to an existing account.
     * @param snid the social network id that is doing the request for
     * @param username New username for account.
     * @param replace Replace existing username if present.
     * @param listener Returns true on username change.
     */
    public void linkUsername(SNID snid, String username, Boolean replace,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("username", username);
            // A null replace drops the key rather than sending false.
            postData.put("replace", replace);
            executeDapiCall(snid, ACCOUNT_LINK_USERNAME, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to link username", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Remove an associated email address
     * @param snid the social network id that is doing the request for
     * @param email Email to remove
     * @param maintainVerification Flag to attempt to use a verified email if the primary is deleted.
     * @param listener Returns the response string of the call
     */
    public void removeEmail(SNID snid, String email, Boolean maintainVerification,
            final SocialResponseListener<String> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            // A null maintainVerification drops the key.
            postData.put("maintainVerification", maintainVerification);
            executeDapiCall(snid, ACCOUNT_REMOVE_EMAIL, postData, new StringResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to remove email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Remove a player ID association with a game network
     * @param snid the social network id that is doing the request for
     * @param appId game network app id
     * @param playerId player id
     * @param listener
     */
    @Deprecated
    public void removePlayerId(SNID snid, String appId, String playerId,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("appId", appId);
            postData.put("playerId", playerId);
            executeDapiCall(snid, PLAYER_ID_REMOVE, postData, new PlayerIdBooleanResponseHandler(listener,
                    403));
            
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Send a verification email.
     * @param snid the social network id that is doing the request for
     * @param appId for the Meldelix account
     * @param email Email to send request to (optional)
     * @param listener returns true if the call was successful
     */
    public void sendVerificationEmail(SNID snid, String appId, String email,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("appId", appId);
            // email is optional. Without it only appId is sent.
            if (email != null) {
                postData.put("email", email);
            }
            // This is authenticated, unlike verifyEmail, which is public.
            executeDapiCall(snid, ACCOUNT_SEND_VERIFICATION_EMAIL, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to send verification email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * Verifies an email address.
     * @param snid the social network id that is doing the request for
     * @param email to verify
     * @param token verify token
     * @param primary primary flag sent with the request
     * @param listener returns a boolean if the call was successful and email has become verified
     */
    public void verifyEmail(SNID snid, String email, String token, Boolean primary,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject postData = new JSONObject();
        
        try {
            postData.put("email", email);
            postData.put("token", token);
            postData.put("primary", primary);
            // "external" is always sent as true. Callers cannot change it.
            postData.put("external", true);
            // This is public: the verify token in the body authorizes it, so no session is needed.
            executePublicDapiCall(snid, ACCOUNT_VERIFY_EMAIL, postData, new BooleanResponseHandler(listener,
                    403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable verify email", e);
            listener.onError(429, e.getMessage());
        }
    }
    
    /**
     * DAPI response for requests that return a string
     */
    private class StringResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;
        
        public StringResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        
        @Override
        public void onError(final int errorCode, final String str, final DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + str
                    + (content == null ? ", content is null" : content.getDapiCallError()));
            try {
                // Error code 600 is passed to the listener unchanged. Every other code is replaced
                // by the code given at construction, which is 403 for every call in this class,
                // while the message is kept.
                if (errorCode == 600) {
                    mListener.onError(errorCode, str);
                } else {
                    mListener.onError(mErrorCode, str);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            
            // A reply that arrives but reports failure goes to onError of the listener with the
            // handler's code and the DAPI call error.
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Dapi call request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                String string;
                try {
                    string = dapResponse.getDataString();
                } catch (JSONException e) {
                    Log.e(TAG, "Cant get string value from response");
                    return;
                }
                
                // An exception thrown by the listener's onRequestComplete is turned into an
                // onError call on the same listener.
                try {
                    mListener.onRequestComplete(string);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            }
        }
    }
    
    /**
     * DAPI response for requests that return a boolean
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;
        
        public BooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        
        @Override
        public void onError(final int errorCode, final String str, final DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + str);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, str);
                } else {
                    mListener.onError(mErrorCode, str);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "DAPI request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                boolean result;
                try {
                    result = dapResponse.getDataBoolean();
                } catch (JSONException e) {
                    Log.e(TAG, "Cant get boolean value from response");
                    return;
                }
                try {
                    
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                    
                }
            }
        }
        
    }
    
    /**
     * DAPI response for requests that return a AuthAccountInfo object
     */
    private class AccountInfoResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;
        
        public AccountInfoResponseHandler(final SocialResponseListener<AuthAccountInfo> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    String error;
                    if (content == null) {
                        error = "DAPIResponse is null";
                    } else {
                        error = content.getDapiCallError();
                    }
                    
                    Log.e(TAG, "DAPI Error " + errorCode + errorMessage + error);
                    mListener.onError(mErrorCode, error);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Dapi call request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                AuthAccountInfo listResponse;
                try {
                    final JSONObject data = dapResponse.getDataJSONObject();
                    // The opt getters do not throw on missing fields. They give "" for strings and
                    // false for "verified", so absent fields show up as empty values rather than
                    // errors.
                    final String zid = data.optString("zid");
                    final String username = data.optString("username");
                    // The "gwfId" value is stored in a local named facebook and passed to
                    // AuthAccountInfo in that position.
                    final String facebook = data.optString("gwfId");
                    final boolean verifiedAccount = data.optBoolean("verified");
                    
                    // Extract primary email address
                    String emailAddress = null;
                    boolean primarySet = false;
                    
                    final ArrayList<String> otherEmailAddresses = new ArrayList<String>();
                    // Without an "emails" key, emailAddress stays null and the other-address list
                    // is empty.
                    if (data.has("emails")) {
                        final JSONObject emails = data.getJSONObject("emails");
                        
                        // find primary email
                        for (final Iterator<String> i = emails.keys(); i.hasNext();) {
                            final String ea = i.next();
                            // An entry without a boolean "primary" throws JSONException. That
                            // abandons the whole reply with a log line and no listener callback.
                            if (emails.getJSONObject(ea).getBoolean("primary") == true) {
                                // If several entries are marked primary, the last one the iterator
                                // yields wins and none of them lands in the others list.
                                emailAddress = ea;
                                primarySet = true;
                            } else {
                                // add remaining email addresses to arraylist
                                otherEmailAddresses.add(ea);
                            }
                        }
                        
                        // if primary not set, just take first value
                        if (primarySet == false && otherEmailAddresses.size() > 0) {
                            emailAddress = otherEmailAddresses.get(0);
                        }
                    }
                    
                    listResponse = new AuthAccountInfo(zid, username, facebook, verifiedAccount, emailAddress);
                    listResponse.setOtherEmailAddresses(otherEmailAddresses);
                } catch (JSONException e) {
                    Log.e(TAG, "Cant get data from response", e);
                    return;
                }
                
                try {
                    
                    mListener.onRequestComplete(listResponse);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            }
        }
        
    }
    
    /**
     * DAPI response for requests that return multiple AuthAccountInfo objects
     */
    private class AccountInfoResponseListHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<AuthAccountInfo>> mListener;
        
        public AccountInfoResponseListHandler(final SocialResponseListener<ArrayList<AuthAccountInfo>> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            Log.e(TAG, "DAPI Error: " + errorMessage);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Call failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                
                JSONArray data;
                try {
                    data = dapResponse.getDataJSONArray();
                } catch (JSONException e) {
                    
                    Log.e(TAG, "Missing data element from DAPI response", e);
                    // A data element that is not an array is reported to the listener with the
                    // handler's code.
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                // The list is sized to the array, but entries that fail to parse are left out. The
                // result can be shorter than the reply, or empty.
                ArrayList<AuthAccountInfo> listResponse = new ArrayList<AuthAccountInfo>(data.length());
                for (int i = 0; i < data.length(); ++i) {
                    try {
                        JSONObject json = data.getJSONObject(i);
                        final String zid = json.optString("zid");
                        final String username = json.optString("username");
                        final String facebook = json.optString("gwfId");
                        final boolean verifiedAccount = json.optBoolean("verified");
                        
                        // Extract primary email address
                        String emailAddress = null;
                        // Here "emails" is required. An element without it fails and is skipped,
                        // unlike the single-object handler, where it is optional.
                        JSONObject emails = json.getJSONObject("emails");
                        
                        // find primary email
                        for (Iterator<String> iter = emails.keys(); iter.hasNext();) {
                            String ea = iter.next();
                            if (emails.getJSONObject(ea).getBoolean("primary") == true) {
                                emailAddress = ea;
                                // The first entry marked primary wins and the loop stops. With no
                                // primary the email stays null, with no fallback to another
                                // address.
                                break;
                            }
                        }
                        
                        // Other email addresses are not collected here, so these objects never get
                        // the others list the single-object handler sets.
                        listResponse.add(new AuthAccountInfo(zid, username, facebook, verifiedAccount, emailAddress));
                        
                    } catch (JSONException e) {
                        Log.e(TAG, "Missing fields in response from DAPI");
                    }
                }
                
                try {
                    
                    mListener.onRequestComplete(listResponse);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
                
            }
        }
        
    }
    
    /**
     * DAPI response for requests that return AuthTokenInfo
     */
    private class AccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {
        
        private final int mErrorCode;
        private final SocialResponseListener<AuthTokenInfo> mListener;
        
        public AccountCreateAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            Log.e(TAG, "DAPIError: " + errorMessage);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Call failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                JSONObject data;
                try {
                    data = dapResponse.getDataJSONObject();
                } catch (JSONException e) {
                    
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                
                // Missing fields fall back to defaults: valid false, expires 0, zid, gwfId and
                // token "". A reply without a token still reaches onRequestComplete.
                final Boolean valid = data.optBoolean("valid");
                final Integer expires = data.optInt("expires");
                final String zid = data.optString("zid");
                final String gwfid = data.optString("gwfId");
                final String token = data.optString("token");
                final AuthTokenInfo listResponse = new AuthTokenInfo(zid, gwfid, valid, expires, token);
                
                try {
                    mListener.onRequestComplete(listResponse);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
            }
        }
    }
    
    /**
     * DAPI response for account.create
     */
    private class AccountCreateResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<AuthTokenInfo> mListener;
        
        public AccountCreateResponseHandler(final SocialResponseListener<AuthTokenInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            Log.e(TAG, "DAPIError ");
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Call failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                JSONObject data;
                try {
                    data = dapResponse.getDataJSONObject();
                } catch (JSONException e) {
                    
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                
                // The same defaults apply here: false, 0 and "" for fields that are absent.
                final Boolean valid = data.optBoolean("valid");
                final Integer expires = data.optInt("expires");
                final String zid = data.optString("zid");
                final String gwfid = data.optString("gwfId");
                final String token = data.optString("token");
                final AuthTokenInfo listResponse = new AuthTokenInfo(zid, gwfid, valid, expires, token);
                
                try {
                    
                    mListener.onRequestComplete(listResponse);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener", e);
                }
            }
        }
    }
    
    /**
     * DAPI response for account exists
     */
    private class AccountExistsResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;
        
        public AccountExistsResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        
        @Override
        public void onError(final int errorCode, final String str, final DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode + str);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, str);
                } else {
                    mListener.onError(mErrorCode, str);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "DAPI request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                // getData is not wrapped in a JSONException handler, unlike the typed getters in
                // the other handlers.
                final String existResponse = dapResponse.getData();
                try {
                    mListener.onRequestComplete(existResponse);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            }
        }
        
    }
    
    /**
     * DAPI response for can facebook be migrated
     */
    private class CanMigrateWithFBResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<AuthAccountInfo> mListener;
        
        public CanMigrateWithFBResponseHandler(final SocialResponseListener<AuthAccountInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            
            Log.e(TAG, "DAPIError ");
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            // A null reply is reported as an error with the handler's code and a fixed message.
            if (dapResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                
                if (dapResponse == null || dapResponse.isSuccess() == false) {
                    
                    JSONArray data;
                    
                    try {
                        data = dapResponse.getCalls();
                        
                        // Only the first entry of the calls array is read. Its "error" object is
                        // passed on as a JSON string, so the listener can parse the server's error
                        // fields.
                        JSONObject error = data.getJSONObject(0).getJSONObject("error");
                        mListener.onError(405, error.toString());
                        
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing error element from DAPI response");
                        // When the calls array or its error object is missing, the listener gets
                        // the handler's code and a generic message instead.
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                        
                    }
                    
                } else {
                    
                    JSONObject data;
                    try {
                        data = dapResponse.getDataJSONObject();
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                    }
                    
                    final String username = data.optString("username");
                    final String email = data.optString("email");
                    // The account info is built without a zid. Only username and email are set,
                    // and each is "" when absent.
                    final AuthAccountInfo accountInfoResponse = new AuthAccountInfo(null);
                    accountInfoResponse.setUsername(username);
                    accountInfoResponse.setEmailAddress(email);
                    
                    try {
                        mListener.onRequestComplete(accountInfoResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    }
                    
                }
            }
        }
    }
    
    /**
     * DAPI response for get or migrate with FB
     */
    private class GetOrMigrateWithFBAccountResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<AuthAccountInfo> mListener;
        
        public GetOrMigrateWithFBAccountResponseHandler(final SocialResponseListener<AuthAccountInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            
            Log.e(TAG, "DAPIError ");
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                
                if (dapResponse == null || dapResponse.isSuccess() == false) {
                    
                    JSONArray data;
                    
                    try {
                        data = dapResponse.getCalls();
                        
                        JSONObject error = data.getJSONObject(0).getJSONObject("error");
                        // Failure details reach the listener with code 405 and the first call's
                        // error object as JSON text.
                        mListener.onError(405, error.toString());
                        
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing error element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                        
                    }
                    
                } else {
                    
                    JSONObject data;
                    try {
                        data = dapResponse.getDataJSONObject();
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                    }
                    
                    final String zid = data.optString("zid");
                    final String email = data.optString("email");
                    final String username = data.optString("username");
                    
                    // gwfId is not read here. It is passed as null and "verified" is fixed at
                    // false, whatever the reply holds.
                    final AuthAccountInfo accountInfoResponse = new AuthAccountInfo(zid, username, null, false, email);
                    
                    try {
                        mListener.onRequestComplete(accountInfoResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    }
                    
                }
            }
        }
    }
    
    /**
     * DAPI response for get or migrate AuthAccount
     */
    private class GetOrMigrateAccountAndLoginResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<AuthTokenInfo> mListener;
        
        public GetOrMigrateAccountAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            Log.e(TAG, "DAPIError ");
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                
                if (dapResponse == null || dapResponse.isSuccess() == false) {
                    
                    JSONArray data;
                    
                    try {
                        data = dapResponse.getCalls();
                        
                        JSONObject error = data.getJSONObject(0).getJSONObject("error");
                        // As in the Facebook handlers, the first call's error object goes to the
                        // listener with code 405.
                        mListener.onError(405, error.toString());
                        
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing error element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                        
                    }
                    
                } else {
                    
                    JSONObject data;
                    try {
                        data = dapResponse.getDataJSONObject();
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                    }
                    
                    // Absent fields again fall back to false, 0 and "".
                    final Boolean valid = data.optBoolean("valid");
                    final Integer expires = data.optInt("expires");
                    final String zid = data.optString("zid");
                    final String facebook = data.optString("gwfId");
                    final String token = data.optString("token");
                    final AuthTokenInfo accountInfoResponse = new AuthTokenInfo(zid, facebook, valid, expires, token);
                    
                    try {
                        mListener.onRequestComplete(accountInfoResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    }
                    
                }
            }
        }
    }
    
    /**
     * DAPI response for get gwf token
     */
    private class GetGwfTokenResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<GwfTokenInfo> mListener;
        
        public GetGwfTokenResponseHandler(final SocialResponseListener<GwfTokenInfo> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String str, final DAPIResponse content) {
            Log.e(TAG, "DAPIError: " + str);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, str);
                } else {
                    mListener.onError(mErrorCode, str);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                if (dapResponse.isSuccess()) {
                    JSONObject data;
                    try {
                        data = dapResponse.getDataJSONObject();
                    } catch (JSONException e) {
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                    }
                    
                    final String gwfToken = data.optString("gwfToken");
                    final String gwfTokenName = data.optString("gwfTokenName");
                    final String username = data.optString("username");
                    final String facebook = data.optString("gwfId");
                    // The first two constructor arguments are the "gwfId" value and null.
                    // Username, token and token name follow in that order.
                    final GwfTokenInfo gwfInfoResponse = new GwfTokenInfo(facebook,
                            null, username, gwfToken, gwfTokenName);
                    
                    try {
                        mListener.onRequestComplete(gwfInfoResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    }
                } else {
                    mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                }
            }
        }
    }
    
    /**
     * DAPI response for hoist gwf account
     */
    private class GWFHoistedAccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<AuthTokenInfo> mListener;
        
        public GWFHoistedAccountCreateAndLoginResponseHandler(final SocialResponseListener<AuthTokenInfo> listener,
                final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse content) {
            Log.e(TAG, "DAPIError: " + errorMessage);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null) {
                Log.e(TAG, "Call failed, content is null");
                mListener.onError(mErrorCode, "Call failed, content is null");
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                
                if (dapResponse == null || dapResponse.isSuccess() == false) {
                    // The call error is read before the calls array is parsed, so it is available
                    // for the combined message.
                    String dapiCallError = dapResponse.getDapiCallError();
                    
                    // The error details are in the "data" object of the
                    // "error" dictionary under the first call
                    JSONObject data;
                    
                    try {
                        JSONArray calls = dapResponse.getCalls();
                        // The error details are three levels deep: calls[0].error.data. A missing
                        // level at any point falls through to the generic message.
                        data = calls.getJSONObject(0).getJSONObject("error")
                                .getJSONObject("data");
                        
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing error element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                        
                    }
                    
                    // Example: a call error "E" with data {"f":1} reaches the listener as
                    // "E#{\"f\":1}" under the handler's code, so the caller can split on the first
                    // "#".
                    mListener.onError(mErrorCode, dapiCallError + "#" + data.toString());
                    return;
                } else {
                    JSONObject data;
                    try {
                        data = dapResponse.getDataJSONObject();
                    } catch (JSONException e) {
                        
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Missing data element from DAPI response");
                        return;
                    }
                    
                    final String masterToken = data.optString("masterToken");
                    // Missing numbers default to 0, so a reply without expiry values gives
                    // masterExpires and expires of 0.
                    final Integer masterExpires = data.optInt("masterExpires");
                    final String zid = data.optString("zid");
                    final String token = data.optString("token");
                    final Integer expires = data.optInt("expires");
                    // "verified" from the reply fills the valid slot of AuthTokenInfo.
                    final Boolean valid = data.optBoolean("verified");
                    final String username = data.optString("username");
                    // This seven-argument constructor takes username where the five-argument form
                    // takes gwfId.
                    final AuthTokenInfo listResponse = new AuthTokenInfo(zid, username, valid, masterToken,
                            masterExpires, token, expires);
                    
                    try {
                        mListener.onRequestComplete(listResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    }
                }
            }
        }
    }
    
    /**
     * DAPI response for get player id
     */

    private class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final int mErrorCode;
        private final SocialResponseListener<String> mListener;
        
        public PlayerIdGetResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }
        
        @Override
        public void onError(final int errorCode, final String str, final DAPIResponse content) {
            Log.e(TAG, "DAPIError: " + str);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, str);
                } else {
                    mListener.onError(mErrorCode, str);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "Dapi call request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                String string;
                try {
                    // The chain uses get getters, so a missing list, an empty list or a missing
                    // playerIds throws a JSONException, which the catch below handles.
                    string = dapResponse.getDataJSONObject().getJSONArray("list").
                    		getJSONObject(0).getJSONObject("playerIds").toString();
                } catch (JSONException e) {
                    // A data element that is not an object, or a missing list or playerIds, ends
                    // the call with a log line and an error to the listener.
                    Log.e(TAG, "Cant get string value from response");
                    mListener.onError(mErrorCode, "Cant get string value from response");
                    return;
                }
                
                try {
                    mListener.onRequestComplete(string);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            }
        }

    }
    
    /**
     * DAPI response for requests that return a boolean for player id
     */
    private class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {
        
        private static final long serialVersionUID = 1L;
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;
        
        public PlayerIdBooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        
        @Override
        public void onError(final int errorCode, final String errorMessage, final DAPIResponse dapResponse) {
            Log.e(TAG, "DAPI Error " + errorCode + errorMessage);
            try {
                if (errorCode == 600) {
                    mListener.onError(errorCode, errorMessage);
                } else {
                    mListener.onError(mErrorCode, errorMessage);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
            
        }
        
        @Override
        public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse dapResponse) {
            if (dapResponse == null || dapResponse.isSuccess() == false) {
                Log.e(TAG, "DAPI request failed: " + dapResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapResponse.getDapiCallError());
                return;
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + dapResponse);
                try {
                    // Success is always reported as true. The data element of the reply is not
                    // read.
                    mListener.onRequestComplete(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                    
                }
            }
        }
        
    }
}
