package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

/**
 * This helper class implements an anonymous authentication handler for the
 * DAPI Ad SDK. It maintains a valid anonymous session by calling an
 * anonymous authorization provider internally.
 *
 * This implementation is based on {@link Handler} mechanism for Android
 * and processes all messages on the given {@link Looper}.
 */
public class DapiAnonAuthHandler extends Handler {

  // Message identifiers
  private static final int MSG_SHUTDOWN = 0;
  /**
   * NOW carries an optional AnonAuthCallback in msg.obj and is queued immediately; LATER is the
   * periodic timer and never carries a callback.
   */
  private static final int MSG_REFRESH_ANON_TOKEN_NOW = 1;
  private static final int MSG_REFRESH_ANON_TOKEN_LATER = 2;

  // Common tag for logging
  private static final String LOG_TAG = DapiAnonAuthHandler.class.getSimpleName();

  // Interval for refreshing anonymous token with success
  private static final long ANON_AUTH_RENEW_DELAY_MILLIS = 60 * 60 * 1000; // 1 hour

  // Interval for refreshing anonymous token with failure
  private static final long ANON_AUTH_RETRY_DELAY_MILLIS = 5 * 60 * 1000; // 5 minutes

  /**
   * Written only in the constructor, but may be null; authenticateAnonUser then fails the request
   * instead of throwing.
   */
  private AnonymousAuthorizationProvider mProvider = null;
  private SessionCallback mSessionCallback = null;
  /**
   * Written from the provider's completion callback and read by getUserSession, possibly on
   * another thread.
   */
  private AnonymousSession mUserSession = null;

  private final Context mContext;

  /**
   * Abstract base class to notify a client when a session is available.
   */
  public static abstract class AnonAuthCallback {

    /**
     * When true, the session is re-authenticated even if one already exists.
     */
    private boolean mForceRefresh;

    public AnonAuthCallback(boolean forceRefresh) {
      mForceRefresh = forceRefresh;
    }

    public boolean isForcedRefresh() {
      return mForceRefresh;
    }

    public abstract void onSuccess(AnonymousSession session);
    public abstract void onError(String errorMessage);
  }

  /**
   * Abstract base class to notify an internal module when a session becomes
   * available.
   */
  public static abstract class SessionCallback {
    public abstract void onComplete();
  }

  /**
   * Listener for anonymous authentication request.
   */
  protected class AnonymousAuthListenerImpl implements CompletionBlock<AnonymousSessionResult> {

    private AnonAuthCallback mAuthCallback = null;
    private CountDownLatch mDoneSignal = null;
    /**
     * Written by onComplete and read by waitForResult after the latch releases.
     */
    private boolean mResult = false;

    public AnonymousAuthListenerImpl(AnonAuthCallback authCallback) {
      mAuthCallback = authCallback;
      // A count of one releases the waiting thread on the first onComplete; later calls find the
      // latch already at zero.
      mDoneSignal = new CountDownLatch(1);
      mResult = false;
    }

    /**
     * Listen for authentication result.
     */
    @Override
    public void onComplete(AnonymousSessionResult anonymousSessionResult) {

      // Process result
      AnonymousSession session = anonymousSessionResult.getSession();
      if (session != null) {
        mResult = true;
        mUserSession = session;
        // Runs before the client callback so that internal modules see the new session first.
        mSessionCallback.onComplete();
      } else {
        mResult = false;
      }

      // countDown is in finally so that an exception from the client callback cannot leave the
      // handler thread blocked in waitForResult.
      try {

        // Notify client so that current execution is not blocked
        if (mAuthCallback != null) {
          if (session == null) {
            mAuthCallback.onError(anonymousSessionResult.getErrorMessage());
          } else {
            mAuthCallback.onSuccess(session);
          }
        }
      } finally {

        // Enable waiting thread
        mDoneSignal.countDown();
      }
    }

    public boolean waitForResult() {
      try {
        mDoneSignal.await();
      } catch (InterruptedException e) {
        if (AdLog.isEnabled()) {
          AdLog.w(LOG_TAG, "Done signal interruped: " + e);
        }
      }

      return mResult;
    }
  };

  public DapiAnonAuthHandler(Context context,
      AnonymousAuthorizationProvider provider, Looper looper,
      SessionCallback sessionCallback) {

    super(looper);

    // The application context is kept rather than the given one, so the handler does not hold on
    // to an Activity.
    mContext = context.getApplicationContext();
    mProvider = provider;
    mSessionCallback = sessionCallback;
  }

  /**
   * Schedules a refresh session message to be sent after a given delay.
   *
   * @param delayMillis
   *          interval before refreshing session (in milliseconds)
   */
  private void scheduleSessionRefresh(long delayMillis) {
    // Any existing timer is dropped first, so at most one delayed refresh is ever pending.
    removeMessages(MSG_REFRESH_ANON_TOKEN_LATER);
    // Once a shutdown is queued, no new timer is added that would outlive it.
    if (!hasMessages(MSG_SHUTDOWN)) {
      sendEmptyMessageDelayed(MSG_REFRESH_ANON_TOKEN_LATER, delayMillis);
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Session refresh scheduled after " + delayMillis
            + " ms");
      }
    } else {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG,
            "Session refresh not scheduled due to pending shutdown");
      }
    }
  }

  /**
   * Calls anonymous authentication provider to refresh current user session.
   *
   * @param authCallback
   *          listener to be notified upon completion
   */
  protected void authenticateAnonUser(
      AnonymousAuthListenerImpl authCallback) {
    if (mProvider == null) {
      authCallback.onComplete(new AnonymousSessionResult(null,
          "AuthProvider is null"));
    } else {
      mProvider.authenticateAnonymousUser(mContext, authCallback);
    }
  }

  protected AnonAuthCallback extractAuthCallback(Message msg) {
    // Any other payload type, including a null obj, is treated as having no callback.
    return (msg.obj != null && msg.obj instanceof AnonAuthCallback) ? (AnonAuthCallback) msg.obj
        : null;
  }

  public AnonymousSession getUserSession() {
    return mUserSession;
  }

  @Override
  public void handleMessage(Message msg) {

    AnonAuthCallback authCallback = null;

    switch (msg.what) {

      case MSG_SHUTDOWN: {

        // Clean up handler and exit
        if (AdLog.isEnabled()) {
          AdLog.d(LOG_TAG, "Received shutdown message");
        }
        // Clears all pending refresh messages, so no further authentication runs unless a new
        // message is sent.
        removeCallbacksAndMessages(null);
        break;
      }

      case MSG_REFRESH_ANON_TOKEN_NOW:
      case MSG_REFRESH_ANON_TOKEN_LATER: {

        if (AdLog.isEnabled()) {
          AdLog.d(LOG_TAG, "Received refresh message");
        }

        authCallback = extractAuthCallback(msg);
        // Blocks this Looper thread until the provider completes; a provider that calls back on
        // this same Looper would never release the wait.
        boolean result = refreshSessionAndNotifyListener(authCallback);

        // Schedule refresh if there are no pending refresh operations
        if (!hasMessages(MSG_REFRESH_ANON_TOKEN_NOW)) {
          scheduleSessionRefresh(result ? ANON_AUTH_RENEW_DELAY_MILLIS : ANON_AUTH_RETRY_DELAY_MILLIS);
        } else {
          if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG,
                "Not scheduling delayed refresh since an immediate is already queued");
          }
        }

        break;
      }

      default:
        break;
    }
  }

  public boolean refreshNow() {
    return sendEmptyMessage(MSG_REFRESH_ANON_TOKEN_NOW);
  }

  public boolean refreshNow(AnonAuthCallback authCallback) {
    return sendMessage(Message.obtain(this, MSG_REFRESH_ANON_TOKEN_NOW,
        authCallback));
  }

  /**
   * Calls anonymous authentication provider to refresh current user session.
   * One can get notified of its completion status by using the
   * {@code authCallback} parameter.
   *
   * @param authCallback
   *          optional callback listener to be notified upon completion
   * @return {@code true} if the session was refreshed with success or is
   *         already available;
   */
  protected boolean refreshSessionAndNotifyListener(
      AnonAuthCallback authCallback) {

    // Stays true when an existing session is reused, so the next refresh is scheduled at the
    // one-hour renew delay.
    boolean isAuthenticated = true;

    // If no session is currently available or a forced refresh was requested
    if ((authCallback != null && authCallback.isForcedRefresh())
        || mUserSession == null) {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Refreshing session...");
      }
      AnonymousAuthListenerImpl internalCallback = new AnonymousAuthListenerImpl(
          authCallback);
      authenticateAnonUser(internalCallback);

      // Wait for the authentication result
      isAuthenticated = waitForResults(internalCallback);
    } else {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Session already available");
      }

      // Reuse current session and call back success listener
      if (authCallback != null) {
        authCallback.onSuccess(mUserSession);
      }
    }

    return isAuthenticated;
  }

  public boolean shutdown() {
    return sendEmptyMessage(MSG_SHUTDOWN);
  }

  protected boolean waitForResults(
      AnonymousAuthListenerImpl internalCallback) {
    boolean authResults;

    // Wait for callback to return in caller thread
    if (AdLog.isEnabled()) {
      AdLog.d(LOG_TAG, "Waiting for session refresh result...");
    }
    authResults = internalCallback.waitForResult();
    if (authResults) {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Session refresh succeeded");
      }
    } else {
      if (AdLog.isEnabled()) {
        AdLog.d(LOG_TAG, "Session refresh failed");
      }
    }
    return authResults;
  }
}
