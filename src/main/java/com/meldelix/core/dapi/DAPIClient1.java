/*
 * Builds DAPI requests and hands them to the BaseClient queue, choosing app auth or user auth for
 * the social network in mSnid. The call overloads read the stored UserSession from
 * UserSessionManager: app auth uses mAppId and mAppSecret, while user auth uses the session's
 * token, user and app id. Before dispatch, preQueueDispatch can swap in a shared listener and
 * refreshes the token on each user-auth or multipart request whose user still matches the stored
 * session. It never merges requests and returns the same list it received.
 */
package com.meldelix.core.dapi;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.List;

public abstract class DAPIClient1 extends BaseClient {

  private static final String LOG_TAG = "DAPIClient1";

  /**
   * mAppId is used for app-auth requests and as the app id fallback when explicit credentials come
   * with no stored session; mAppSecret only for app auth.
   */
  private String mAppId;
  private String mAppSecret;
  private String mUrl;
  private SNID mSnid;
  private final UserSessionManager mUserManager;
  /**
   * When set, preQueueDispatch gives it to every DAPIRequest1, replacing any listener passed to
   * call.
   */
  private ResponseListener<DAPIResponse1> mNonImmediateResponseListener;

  public DAPIClient1(Context context, String dapiUrl, SNID snid) {
    super(context);
    mUrl = dapiUrl;
    mSnid = snid;
    mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
  }

  public DAPIClient1(Context context, SNID snid) {
    this(context, "https://api.dapi.example/", snid);
  }

  /**
   * Passes forceAppAuth false, so user auth is used whenever the stored session has both a user
   * and a token.
   */
  public void call(String serviceName, String methodName, ResponseListener<DAPIResponse1> listener) {
    call(serviceName, methodName, false, listener);
  }

  public void call(String serviceName, String methodName, String session, String user, ResponseListener<DAPIResponse1> listener) {
    DAPIRequest1 request;

    // As in DAPIClient, the session and user arguments are used when both are given; otherwise
    // the stored session for mSnid supplies them.
    UserSession userSession = mUserManager.getSession(mSnid);
    
    // Explicit session and user win when both are non-empty, though the app id still comes from
    // the stored session if one exists.
    if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(user)) {
      request = new DAPIRequest1(mUrl, serviceName, methodName, userSession != null ? userSession.mAppId : mAppId, mSnid, session, user, listener);
      this.addRequestToQueue(request);
      return;
    }

    // Without explicit credentials, the stored session must have both a DAPI user and a token, or
    // nothing is queued and the listener is never called.
    if (userSession == null || TextUtils.isEmpty(userSession.getDapiUser()) || TextUtils.isEmpty(userSession.getDapiToken())) {
      Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
      return;
    }

    request = new DAPIRequest1(mUrl, serviceName, methodName, userSession.mAppId, mSnid, userSession.getDapiToken(), userSession.getDapiUser(), listener);

    this.addRequestToQueue(request);
  }

  public void call(String serviceName, String methodName, boolean forceAppAuth, ResponseListener<DAPIResponse1> listener) {
    DAPIRequest1 request;

    UserSession userSession = mUserManager.getSession(mSnid);
    // App auth is chosen when forced or when the stored session lacks a user or token; a null
    // mAppSecret still queues the request, and only the log shows it.
    if (forceAppAuth || userSession == null || TextUtils.isEmpty(userSession.getDapiUser()) || TextUtils.isEmpty(userSession.getDapiToken())) {
      request = new DAPIRequest1(mUrl, serviceName, methodName, mAppId, mSnid, mAppSecret, listener);
      Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => " + (mAppSecret == null ? "true" : "false"));
    } else {
      request = new DAPIRequest1(mUrl, serviceName, methodName, userSession.mAppId, mSnid, userSession.getDapiToken(), userSession.getDapiUser(), listener);
      Log.i(LOG_TAG, "creating DAPI user auth request");
    }

    this.addRequestToQueue(request);
  }

  public String getAppId() {
    return mAppId;
  }

  public String getAppSecret() {
    return mAppSecret;
  }

  public String getUrl() {
    return mUrl;
  }

  /**
   * Looks up the session for the current mSnid on every call, so a later setSocialNetworkId
   * changes the result.
   */
  public UserSession getUserSession() {
    return mUserManager.getSession(mSnid);
  }

  /**
   * Walks the pending requests before dispatch; entries that are not DAPIRequest1 pass through
   * untouched.
   */
  @Override
  public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests) {
    if (requests != null) {
      for (BaseRequest<?> baseRequest : requests) {
        if (baseRequest instanceof DAPIRequest1) {
          DAPIRequest1 request = (DAPIRequest1)baseRequest;
          
          if (mNonImmediateResponseListener != null) {
            request.setListener(mNonImmediateResponseListener);
          }

          // Only user-auth and multipart requests are checked for a token refresh; every other
          // type is skipped.
          if (request.getDapiType() != DAPIRequest1.DAPIType.USER_AUTH && request.getDapiType() != DAPIRequest1.DAPIType.MULTIPART) {
            continue;
          }

          try {
            String snid = (String)request.getParams().get("sn");
            String user = (String)request.getParams().get("user");

            String userName;
            
            UserSession session = mUserManager.getSession(SNID.getSNID(snid));
            
            if (session != null) {
              userName = session.getDapiUser();

              // The token is replaced only when the request's user equals the stored user, so a
              // request queued for another user keeps its session key, and no stored session
              // leaves it unchanged.
              if (user != null && userName != null && userName.equals(user)) {
                // Replace the old session key
                request.getParams().put("session", session.getDapiToken());
              }
            }
          } catch (NumberFormatException exceptInvalidSnid) {
            // A NumberFormatException while resolving "sn" marks this request with an error and
            // cancels it, while the rest of the list is still processed.
            Log.w(LOG_TAG, "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");

            // fail the request
            request.setError(600, "Invalid social network ID on DAPI request");
            request.cancel();
          }
        }
      }
    }

    return requests;
  }

  /**
   * Shortcut to make a DAPI call, using user auth if a user is logged in
   */
  public void queue(String serviceName, String methodName) {
    // Passes a null listener, so the response reaches a listener only through
    // mNonImmediateResponseListener.
    this.call(serviceName, methodName, null);
  }

  /**
   * Shortcut to make a DAPI call
   */
  public void queue(String serviceName, String methodName, boolean forceAppAuth) {
    this.call(serviceName, methodName, forceAppAuth, null);
  }

  // getters/setters
  public void setAppId(String string) {
    mAppId = string;
  }

  public void setAppSecret(String string) {
    mAppSecret = string;
  }

  public void setNonImmediateResponseListener(ResponseListener<DAPIResponse1> listener) {
    mNonImmediateResponseListener = listener;
  }

  /**
   * Read when each call and getUserSession run, so set it before queueing calls that need it.
   */
  public void setSocialNetworkId(SNID snid) {
    mSnid = snid;
  }

  public void setUrl(String url) {
    mUrl = url;
  }
}
