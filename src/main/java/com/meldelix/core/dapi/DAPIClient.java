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

import java.util.ArrayList;
import java.util.List;

/**
 * Client used to construct and send DAPI requests from app to back-end DAPI servers
 *
 */
public abstract class DAPIClient extends BaseClient {

  /**
   * Requests are grouped in preQueueDispatch into one batch per auth kind and social network when
   * batching is enabled and more than one request is queued.
   */
  private static final String LOG_TAG = DAPIClient.class.getSimpleName();
  
  private boolean mBatchingEnabled = true;
  private String mAppId;
  private String mAppSecret;
  private String mUrl;
  private SNID mSnid;
  private final UserSessionManager mUserManager;
  private ResponseListener<DAPIResponse> mNonImmediateResponseListener;

  /**
   * Creates a DAPI client with the given default DAPI URL
   * 
   * @param context The android application's context
   * @param dapiUrl The default DAPI URL that will be used to build the request
   * @param snid The default SNID that will be added
   */
  public DAPIClient(Context context, String dapiUrl, SNID snid) {
    super(context);
    mUrl = dapiUrl;
    mSnid = snid;
    mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
  }

  /**
   * Creates a DAPI client with the default DAPI URL. 
   * 
   * @param context The android application's context
   * @param snid The default SNID that will be added 
   */
  public DAPIClient(Context context, SNID snid) {
    this(context, "https://api.dapi.example/", snid);
  }

  /**
   * Creates a DAPI client without setting a SNID.
   * 
   * @param context The android application's context
   */
  public DAPIClient(Context context) {
    // This constructor leaves mSnid null, so call() builds plain requests with only the app id
    // until setSocialNetworkId is used.
    super(context);
    mUrl = "https://api.dapi.example/";
    mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
  }

  /**
   * Invokes a DAPI call, using user auth if a user is logged in
   *  
   * @param service The DAPI service to invoke
   * @param method The DAPI method to invoke
   * @param listener The listener that will receive the response for the request that will be created
   */
  public void call(String service, String method, ResponseListener<DAPIResponse> listener) {
    call(service, method, false, listener);
  }

  /**
   * Invokes a user-specific DAPI call
   * 
   * The DAPI client's social network id must be set.
   * 
   * @param service The DAPI service to invoke
   * @param method The DAPI method to invoke
   * @param sessionKey Session key
   * @param dapiuser The DAPI user to run the request as
   * @param listener The listener that will receive the response for the request that will be created
   */
  
  public void call(String service, String method, String sessionKey, String dapiuser, ResponseListener<DAPIResponse> listener) {
    DAPIRequest request;

     // The sessionKey and dapiuser arguments are used when both are given; otherwise the stored
     // session for mSnid supplies the token and user, and without both nothing is queued.
     UserSession session = mUserManager.getSession(mSnid);
    
    if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(dapiuser)) {
      request = new DAPIRequest(mUrl, service, method, session != null ? session.mAppId : mAppId, mSnid, sessionKey, dapiuser, listener);
    } else if (session != null && !TextUtils.isEmpty(session.getDapiUser()) && !TextUtils.isEmpty(session.getDapiToken())) {
      request = new DAPIRequest(mUrl, service, method, session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), listener);
    } else {
      Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
      return;
    }

    this.addRequestToQueue(request);
  }

  /**
   * Invokes a DAPI call
   * 
   * 
   * @param service The DAPI service to invoke
   * @param method The DAPI method to invoke
   * @param forceAppAuth True to force the client to use app auth. False will use user auth if a user is logged in
   * @param listener The listener that will receive the response for the request that will be created
   */
  public void call(String service, String method, boolean forceAppAuth, ResponseListener<DAPIResponse> listener) {
    DAPIRequest request;

    // With no snid set, neither app-auth nor user-auth parameters are added.
    if (mSnid == null) {
      request = new DAPIRequest(mUrl, service, method, mAppId, listener);
    } else {
      UserSession session = mUserManager.getSession(mSnid);
      
      // App auth is used whenever it is forced or the session lacks a user or token; a null
      // mAppSecret is still sent, and only the log notes it.
      if (forceAppAuth || session == null || TextUtils.isEmpty(session.getDapiUser()) || TextUtils.isEmpty(session.getDapiToken())) {
        request = new DAPIRequest(mUrl, service, method, mAppId, mSnid, mAppSecret, listener);
        Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => " + (mAppSecret == null ? "true" : "false"));
      } else {
        request = new DAPIRequest(mUrl, service, method, session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), listener);
        Log.d(LOG_TAG, "creating DAPI user auth request");
      }
    }

    this.addRequestToQueue(request);
  }

  /**
   * Enables or disables request batching
   * 
   * @param enabled True to enable request batching, false to disable batching
   */
  public void enableBatching(boolean enabled) {
    mBatchingEnabled = enabled;
  }

  public String getAppId() {
    return mAppId;
  }

  public String getAppSecret() {
    return mAppSecret;
  }

  // getters/setters
  public String getUrl() {
    return mUrl;
  }

  /**
   * Gets the user session for the current SNID
   * @return The current user session. Null means there is no logged in user.
   */
  public UserSession getUserSession() {
    UserSession session = null;

    if (mSnid != null) {
      session = mUserManager.getSession(mSnid);
    }

    return session;
  }

  @Override
  public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests) {
    // Requests that cannot be batched go into this list first; the batches are appended after
    // them.
    List<BaseRequest<?>> list = new ArrayList<BaseRequest<?>>();
    BatchedDAPIRequest batchedAppAuth = null;
    BatchedDAPIRequest batchedFacebook = null;
    BatchedDAPIRequest batchedAnon = null;
    BatchedDAPIRequest batchedZooid = null;
    BatchedDAPIRequest batchedGooglePlus = null;

    if (requests != null) {
      for (BaseRequest<?> baseRequest : requests) {
        if (baseRequest instanceof DAPIRequest) {
          DAPIRequest request = (DAPIRequest)baseRequest;

          // The non-immediate listener replaces each request's own listener, and every batch is
          // given the same listener.
          if (mNonImmediateResponseListener != null) {
            request.setListener(mNonImmediateResponseListener);
          }

          // With batching off or a single request, only the token is refreshed and the original
          // list is returned unchanged.
          if (!mBatchingEnabled || requests.size() <= 1) {
            if (request.getDapiType() == DAPIRequest.DAPIType.USER_AUTH || request.getDapiType() == DAPIRequest.DAPIType.MULTIPART) {
              updateToken(request);
            }
            continue;
          }
          switch (request.getDapiType()) {
            case USER_AUTH:
              SNID snid = SNID.getSNID(request.getParams().get("sn"));

              switch (snid) {
                case Facebook:
                  // Only the first request of each network is refreshed, and its session and user
                  // are copied into the batch; later requests join without a refresh.
                  if (batchedFacebook == null) {
                    request = updateToken(request);
                    batchedFacebook = createBatchedUserAuthDAPIRequest(request, mNonImmediateResponseListener);
                  }
                  batchedFacebook.addRequest(request);
                  break;
                case GooglePlay:
                  if (batchedGooglePlus == null) {
                    request = updateToken(request);
                    batchedGooglePlus = createBatchedUserAuthDAPIRequest(request, mNonImmediateResponseListener);
                  }
                  batchedGooglePlus.addRequest(request);
                  break;
                case Anonymous:
                  if (batchedAnon == null) {
                    request = updateToken(request);
                    batchedAnon = createBatchedUserAuthDAPIRequest(request, mNonImmediateResponseListener);
                  }
                  batchedAnon.addRequest(request);
                  break;
                // Requests from any other network are logged here but never added to list or to a
                // batch, so they do not appear in the returned list.
                default:
                  Log.e(LOG_TAG, "snid not supported for batching");
                  break;
              }

              break;
            case APP_AUTH: 
              // The first app-auth request fixes the url, app id, snid and secret for the whole
              // batch.
              if (batchedAppAuth == null) {
                batchedAppAuth = new BatchedDAPIRequest(request.getUrl(),
                                                        request.getParams().get("ai"),
                                                        SNID.getSNID(request.getParams().get("sn")),
                                                        request.getParams().get("secret"),
                                                        mNonImmediateResponseListener);
              }
              batchedAppAuth.addRequest(request);
              break;
            default:
              Log.v(LOG_TAG, " Batching not supported for request");
              // Other types, such as MULTIPART, are passed through unbatched and also skip the
              // token refresh.
              list.add(request);
              break;
          }
        }
      }

      // Batches are appended in a fixed order: app auth, Facebook, Google Play, then anonymous;
      // batchedZooid is never assigned, so it is never added.
      if (mBatchingEnabled && requests.size() > 1) {
        requests = list;

        if (batchedAppAuth != null) {
          requests.add(batchedAppAuth);
        }
        if (batchedFacebook != null) {
          requests.add(batchedFacebook);
        }
        if (batchedGooglePlus != null) {
          requests.add(batchedGooglePlus);
        }
        if (batchedZooid != null) {
          requests.add(batchedZooid);
        }
        if (batchedAnon != null) {
          requests.add(batchedAnon);
        }
      }
    }

    return requests;
  }

  /**
   * Queues a DAPI call, using user auth if a user is logged in
   *  
   * @param service The DAPI service to invoke
   * @param method The DAPI method to invoke
   */
  public void queue(String service, String method) {
    this.call(service, method, null);
  }

  /**
   * Equivalent to using <code>call(serviceName, methodName, forceAppAuth, null)</code>
   * 
   * @param service The DAPI service to invoke
   * @param method The DAPI method to invoke
   * @param forceAppAuth True to force the client to use app auth. False will use user auth if a user is logged in
   */
  public void queue(String service, String method, boolean forceAppAuth) {
    this.call(service, method, forceAppAuth, null);
  }

  // getters/setters
  public void setAppId(String appId) {
    mAppId = appId;
  }

  public void setAppSecret(String secret) {
    mAppSecret = secret;
  }

  public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> listener) {
    mNonImmediateResponseListener = listener;
  }

  public void setSocialNetworkId(SNID snid) {
    mSnid = snid;
  }

  public void setUrl(String url) {
    mUrl = url;
  }

  // Private
  private static BatchedDAPIRequest createBatchedUserAuthDAPIRequest(DAPIRequest request,
                                                                     ResponseListener<DAPIResponse> listener) {
    return new BatchedDAPIRequest(request.getUrl(),
                                  request.getParams().get("ai"),
                                  SNID.getSNID(request.getParams().get("sn")),
                                  request.getParams().get("session"),
                                  request.getParams().get("user"),
                                  listener);
  }

  /**
   * The session is replaced only when the stored session belongs to the same DAPI user, so a
   * request made for another user keeps its original token.
   */
  DAPIRequest updateToken(DAPIRequest request) {
    try {
      String snid = request.getParams().get("sn");
      String user = request.getParams().get("user");

      String userName;
      
      UserSession session = mUserManager.getSession(SNID.getSNID(snid));
      
      if (session != null) {
        userName = session.getDapiUser();

        if (user != null && userName != null && userName.equals(user)) {
          // Replace the old session key
          request.getParams().put("session", session.getDapiToken());
        }
      }
    } catch (NumberFormatException exceptInvalidSnid) {
      // An unparseable snid marks the request with error 600 and cancels it, but the request is
      // still returned to the caller.
      Log.w(LOG_TAG, "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");

      // fail the request
      request.setError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "Invalid social network ID on DAPI request");
      request.cancel();
    }

    return request;
  }
}
