/*
 * Signs a player in to Play Games and Google+ through one GoogleApiClient, looks up the player's
 * zid from their Plus id, then fetches an OAuth token in the background and stores a GooglePlay
 * session. connectToSN saves the caller's listener, and connect checks Play services and starts
 * the client. onConnected reads the person and asks MiSocial for the zid, and TokenFetcher gets
 * the token and reports through notifyListener. Failed connections go through a resolution or an
 * error dialog, and authorizeCallback turns the activity result into a reconnect, a disconnect or
 * an error. A static resolving-error flag, kept across recreation by onCreate and
 * onSaveInstanceState, keeps onConnectionFailed from opening a second resolution while one is
 * pending.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;

import java.io.IOException;
import java.security.InvalidParameterException;

public class GooglePlayDelegate extends SocialNetworkDelegate
       implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Built once in the constructor with the Games and Plus APIs and scopes; this delegate
     * receives its connection callbacks, so every sign-in step below starts from its events.
     */
    private GoogleApiClient m_googleApiClient;
    
    private static final String TAG = "GooglePlayDelegate";
    
    /**
     * Set in onConnected and read by TokenFetcher on a background thread; both must be set before
     * the token fetch starts.
     */
    private String m_googleSnuid;
    private String m_accessToken;
    private String m_accountName;
    
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    
    /**
     * True from the moment a resolution or error dialog is launched until authorizeCallback
     * handles its result; while true, onConnectionFailed does nothing. Static, so the static
     * onCreate and onSaveInstanceState can restore and save it.
     */
    private static boolean m_resolvingError = false;
    /**
     * Listener from the latest connectToSN; notifyListener clears it after one report, so any
     * later report is dropped.
     */
    private SocialUtil.SocialResponseListener<String> m_listener;

    public GooglePlayDelegate(Activity a, Context c, UserSessionManager sm, Cache cache)
    {
        super(a, c, sm, cache);

        m_googleApiClient = new GoogleApiClient.Builder(m_activity)
                .addApi(Games.API)
                .addApi(Plus.API)
                .addScope(Games.SCOPE_GAMES)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Skipped while the client is connected or connecting, so repeated calls never start a second
     * connection. The outcome arrives later in onConnected or onConnectionFailed, not as a return
     * value.
     */
    private void connect()
    {
        // if we are already connected or are in the process of connecting, don't try to connect again
        if (!m_googleApiClient.isConnected() && !m_googleApiClient.isConnecting())
        {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_activity);
            // check if Google Play is installed on device & up to date
            if (status != ConnectionResult.SUCCESS)
            {
                if (true && GooglePlayServicesUtil.isUserRecoverableError(status))
                {
                    // The request code lets authorizeCallback recognise this dialog's result and
                    // call connect again on RESULT_OK.
                    showErrorDialog(status, MiSocial.REQUEST_CODE_RECOVER_PLAY_SERVICES);
                }
                else
                {
                    notifyListener(500, "Google Play services not available");
                }
            }
            else
            {
                m_googleApiClient.connect();
            }
        }
    }

    public static void onCreate(Bundle savedInstanceState)
    {
        // A null bundle (fresh start) or a missing key gives false.
        m_resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(STATE_RESOLVING_ERROR, m_resolvingError);
    }

    /**
     * Acts only on the three Play request codes, or on result code 10001 with any request code;
     * other results are ignored. The flag is cleared first so a later failure can be resolved
     * again. Example: RESULT_OK with REQUEST_CODE_RESOLVE_CONNECTION_ERROR calls connect();
     * RESULT_OK with REQUEST_CODE_ERROR_DIALOG still reports 405; 10001 only disconnects and
     * leaves the listener unnotified.
     */
    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MiSocial.REQUEST_CODE_RECOVER_PLAY_SERVICES
                || requestCode == MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR
                || requestCode == MiSocial.REQUEST_CODE_ERROR_DIALOG
                || resultCode == 10001)
        {
            m_resolvingError = false;
            if (resultCode == 10001)
            {
                m_googleApiClient.disconnect();
            }
            else if (resultCode == Activity.RESULT_OK && requestCode != MiSocial.REQUEST_CODE_ERROR_DIALOG)
            {
                connect();
            }
            else
            {
                notifyListener(
                        405,
                        "Failed to connect to Google Play: " + "RequestCode: "
                                + requestCode + " ResultCode: " + resultCode);
            }
        }
    }

    @Override
    public void connectToSN(String currentZid,
            Bundle bundle,
            SocialUtil.SocialResponseListener<String> listener)
    {
        // Replaces any listener still pending from an earlier call.
        m_listener = listener;
        if (m_googleApiClient.isConnected())
        {
            // Already connected, so the sign-in steps run at once with a null hint instead of
            // waiting for a callback.
            onConnected(null);
        }
        else
        {
            connect();
        }
    }
    
    /**
     * Removes the stored GooglePlay session even when the client was not connected, then reports 1
     * to the listener if one is given.
     */
    @Override
    public void disconnectFromSN(SocialUtil.SocialResponseListener<Integer> listener)
            throws InvalidParameterException
    {
        Log.d(TAG, "Disconnected from GooglePlay");
        if (m_googleApiClient.isConnected())
        {
            m_googleApiClient.disconnect();
        }
        
        m_sessionManager.deleteSession(SocialUtil.SNID.GooglePlay);

        if (listener != null)
        {
            listener.onRequestComplete(1);
        }
    }

    @Override
    public boolean isConnected()
    {
        return m_googleApiClient != null && m_googleApiClient.isConnected();
    }

    /**
     * An error of -1 means success, and the message then carries the result data (the zid).
     * Otherwise onError gets the code and message. The listener is then cleared.
     */
    protected void notifyListener(int error, String error_message)
    {
        if (m_listener != null)
        {
            if (error == -1)
            {
                m_listener.onRequestComplete(error_message);
            }
            else
            {
                m_listener.onError(error, error_message);
            }
            m_listener = null;
        }
    }
    
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.d(TAG, "Connected to GooglePlay");
        // Captured here so the zid callbacks answer the listener current at connect time. Those
        // callbacks call it directly rather than through notifyListener, so m_listener is not
        // cleared on those errors.
        final SocialUtil.SocialResponseListener<String> listener = m_listener;
        try
        {
            // Null when the account has no current Plus person, which is reported as a 405 below.
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(m_googleApiClient);
            
            if (currentPerson != null)
            {
                m_accountName = Plus.AccountApi.getAccountName(m_googleApiClient);
                m_googleSnuid = Plus.PeopleApi.getCurrentPerson(m_googleApiClient).getId();
                
                Log.d(TAG, "Getting ZID for account: " + m_accountName + " snuid: " + m_googleSnuid);
                
                // Runs asynchronously; an empty or null zid is treated the same as an error. Only
                // a non-empty zid moves on to the token fetch.
                MiSocial.getZidOnSN(SocialUtil.SNID.GooglePlay, m_googleSnuid, new SocialUtil.SocialResponseListener<String>()
                {
                    @Override
                    public void onError(int error, String error_message)
                    {
                        if (listener != null)
                        {
                            listener.onError(405, "GooglePlay failed to get the zid");
                        }
                    }
                
                    @Override
                    public void onRequestComplete(String data) {
                        if (TextUtils.isEmpty(data))
                        {
                            if (listener != null)
                            {
                                listener.onError(405, "GooglePlay failed to get the zid");
                            }
                        }
                        else
                        {
                            // GoogleAuthUtil.getToken blocks on the network and must not run on
                            // the main thread, hence the AsyncTask.
                            new TokenFetcher().execute(data);
                        }
                    }
                });
            }
            else
            {
                Log.e(TAG, "No current G+ account found!");
                notifyListener(405, "GooglePlay Login to SN failed to find current G+ account");
            }
        }
        catch (Exception e)
        {
            // Any exception from the Plus calls or the zid request setup ends sign-in with a 405
            // through notifyListener.
            Log.e(TAG, e.getMessage(), e);
            notifyListener(405, "GooglePlay Login to SN failed to get zid");
        }
    }

    /**
     * Ignored while a resolution or dialog is already pending. A failure with a resolution
     * launches it, and the result returns with REQUEST_CODE_RESOLVE_CONNECTION_ERROR. One without
     * a resolution shows the error dialog, whose result authorizeCallback reports as an error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.d(TAG, "Connection to GooglePlay failed");
        if (!m_resolvingError)
        {
            // try to resolve the error through the resolution the result provides
            if (result.hasResolution())
            {
                try
                {
                    // Set before launching so a failure callback that arrives meanwhile does not
                    // start a second resolution.
                    m_resolvingError = true;
                    result.startResolutionForResult(m_activity, MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // The resolution intent could not be sent, so another connection attempt is
                    // made instead.
                    connect();
                }
            }
            else
            {
                showErrorDialog(result.getErrorCode(), MiSocial.REQUEST_CODE_ERROR_DIALOG);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.d(TAG, "Connection to GooglePlay suspended");
    }

    protected void showErrorDialog(int errorCode, int requestCode)
    {
        // Marks a dialog as pending. The request code decides how authorizeCallback treats its
        // result.
        m_resolvingError = true;
        GooglePlayServicesUtil.getErrorDialog(errorCode, m_activity,
                requestCode).show();
    }

    @Override
    public void unlockAchievement(String achievementId)
    {
        Log.d(TAG, "Unlocked achievement: " + achievementId);
        // The unlock is sent without checking its result.
        Games.Achievements.unlock(m_googleApiClient, achievementId);
    }
    
    @Override
    public void showAchievements()
    {
        Log.d(TAG, "Showing achievements");
        // The achievements screen's result returns to the activity under
        // REQUEST_CODE_SHOW_ACHIEVEMENTS.
        m_activity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_googleApiClient), MiSocial.REQUEST_CODE_SHOW_ACHIEVEMENTS);
    }
    
    /**
     * Fetches the OAuth token in the background and stores a GooglePlay
     * session for the given zid.
     */
    private class TokenFetcher extends AsyncTask<String, Void, String>
    {
        /**
         * params[0] is the zid from onConnected. The stored token is the fixed prefix, the app id,
         * a pipe, and the OAuth token for the plus.login scope.
         */
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                m_accessToken = null;
                Log.i(TAG, "Getting token for account: " + m_accountName);
                m_accessToken = "nat|21|"
                        + MiSocial.getInstance().getZLiveAppId() + "|"
                        + GoogleAuthUtil.getToken(m_context, m_accountName,
                                "oauth2:https://www.googleapis.com/auth/plus.login");
                
                Log.i(TAG, "Final AccessToken received");
                
                // An existing GooglePlay session is left as it is, so the new token is not written
                // into it.
                if (m_sessionManager.getSession(SocialUtil.SNID.GooglePlay) == null)
                {
                    GooglePlayUserSession ns = new GooglePlayUserSession(params[0], 
                            MiSocial.getInstance().getZLiveAppId(), m_googleSnuid, m_accessToken, 0L);
                    m_sessionManager.addSession(SocialUtil.SNID.GooglePlay, ns);
                }
            }
            catch (GooglePlayServicesAvailabilityException playEx)
            {
                // Each failure is only logged. m_accessToken stays null, and onPostExecute turns
                // that into an error report.
                Log.e(TAG, "Google play services unavailable: " + playEx.getMessage(), playEx);
                
            }
            catch (UserRecoverableAuthException userAuthEx)
            {
                Log.e(TAG, "UserRecoverableAuthException exception: " + userAuthEx.getMessage(), userAuthEx);
            }
            catch (GoogleAuthException gae)
            {
                Log.e(TAG, "GoogleAuthException authentication exception: " + gae.getMessage(), gae);
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "IOException error encountered: " + ioe.getMessage());
            }
            
            // The zid is returned whether or not the token was obtained, so onPostExecute can pass
            // it on when it succeeds.
            return params[0];
        }
        
        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(String result)
        {
            Log.i(TAG, "Got token: " + (m_accessToken != null) + " for zid: " + result);
            // m_accessToken is reset at the start of doInBackground, so it is null here whenever
            // this fetch failed.
            if (m_accessToken == null)
            {
                // Something went wrong getting the token, so disconnect
                // from GooglePlay
                if (m_googleApiClient.isConnected())
                {
                    m_googleApiClient.disconnect();        
                }
                // On failure, the client is disconnected and any stored session is removed, so a
                // failed sign-in leaves neither behind.
                m_sessionManager.deleteSession(SocialUtil.SNID.GooglePlay);
                notifyListener(405, "Get Token Failed");
            }
            else
            {
                // -1 sends the zid to the listener's onRequestComplete.
                notifyListener(-1, result);
            }
        }
    }
}
