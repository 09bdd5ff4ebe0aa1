/*
 * Runs ad-engine requests (ad selection, attribute reads and writes, event reports, activity
 * completion) under an anonymous session owned by a handler on a dedicated worker thread. start()
 * must run first. It stores the context, builds the main-thread handler, reads a user agent and
 * starts the worker, whose handler fetches the first session. Each public request builds a call
 * and hands it to callAdEngine, which merges global and per-request targeting parameters. callDapi
 * then attaches a session token, executes the call, and retries once after a forced session
 * refresh when the result reports an expired session or core auth error. It fills the listener's
 * authMs and callMs before the listener's onComplete runs.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.GetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.GetAttributesResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.adengine.SetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.SetAttributesResult;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DefaultAdRemoteService implements AdRemoteService {
    private static final String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();

    protected final AdConfiguration mConfiguration;
    protected Context mContext;

    /**
     * Client-wide targeting values, written into the context parameters of every ad-engine call;
     * changed through the add/remove global context parameter methods and emptied by destroy().
     */
    private final AdTargetingParameters mGlobalTargetingParameters;

    private Handler mMainHandler;
    private HandlerThread mAuthWorkerThread;
    /**
     * Null before start() and after destroy(); while null, every request that reaches
     * initializeUserSession completes through the error path with "AuthWorker unavailable".
     */
    private DapiAnonAuthHandler mAuthWorkerThreadHandler;
    /**
     * Read at the moment each call is built, so setAdEngineUrlOverride only affects calls made
     * after it.
     */
    private String mAdEngineUrlOverride;
    private AnonymousAuthorizationProvider mAuthProvider;
    protected AdReportService mReportService;

    /**
     * Filled once in start() and sent as device.userAgent with every selectAds call; null until
     * start() runs.
     */
    private String mUserAgent;

    private int mClientId;

    /**
     * Only stores collaborators; nothing here touches the context, threads or session, so start()
     * is still required before any request.
     */
    DefaultAdRemoteService(AnonymousAuthorizationProvider authProvider, AdConfiguration configuration, int clientId, String adEngineOverride) {
        mConfiguration = configuration;
        mGlobalTargetingParameters = new AdTargetingParameters();
        mAdEngineUrlOverride = adEngineOverride;
        mAuthProvider = authProvider;
        mClientId = clientId;
    }

    /**
     * Globals are written into the JSON first and the per-request parameters after them, then the
     * whole object is copied into the call's context parameters. Debug mode follows whether AdLog
     * is enabled at call time.
     */
    private <Result extends AdEngineResult> void callAdEngine(AdEngineMethodCall<Result> adEngineMethodCall, AdTargetingParameters targetingParams, TimestampedCompletionBlock<Result> completionListener) {
        // Set global targeting params
        JSONObject baseParameters = new JSONObject();
        mGlobalTargetingParameters.addToJSON(baseParameters);

        // Set method targeting params
        if (targetingParams != null) {
            targetingParams.addToJSON(baseParameters);
        }

        // Add other parameters into ContextParameters to be set in the method call
        adEngineMethodCall.copyContextParameters(baseParameters);

        // These are all specific to the ad engine and don't get added into the context params dict
        adEngineMethodCall.setAdEngineURLOverride(mAdEngineUrlOverride);
        adEngineMethodCall.setDebugMode(AdLog.isEnabled());

        callDapi(adEngineMethodCall, false, completionListener);
    }

    /**
     * forceCoreSessionRefresh is false on the first attempt and true on the single retry, which
     * caps the work at two executions per request. The callback's timing is per attempt: a retry
     * overwrites authMs and callMs, so the listener sees only the last attempt's figures.
     */
    private <T extends AdEngineResult> void callDapi(final ApiCall<T> apiCall, final boolean forceCoreSessionRefresh, final TimestampedCompletionBlock<T> listener) {
        final long authStartTime = System.currentTimeMillis();

        // The callback carries the force flag so the auth handler can tell a forced refresh from
        // an ordinary session request.
        final DapiAnonAuthHandler.AnonAuthCallback authCallback = new DapiAnonAuthHandler.AnonAuthCallback(forceCoreSessionRefresh) {
            @Override
            public void onError(String message) {
                listener.authMs = System.currentTimeMillis() - authStartTime;
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize DAPI: " + message);
                }
                // An auth failure still produces a typed result, built from an HTTP response
                // carrying only the message, so every listener gets exactly one onComplete whether
                // auth or the call failed.
                T authError = apiCall.createResult(new SimpleHttpResponse(message));
                listener.onComplete(authError);
            }

            @Override
            public void onSuccess(AnonymousSession session) {
                listener.authMs = System.currentTimeMillis() - authStartTime;
                final long callStartTime = System.currentTimeMillis();
                apiCall.setToken(session.getApiToken());
                apiCall.execute(new CompletionBlock<T>() {
                    @Override
                    public void onComplete(T result) {
                        listener.callMs = System.currentTimeMillis() - callStartTime;
                        // On the first attempt an expired session or core auth error triggers a
                        // forced refresh and a second execute with a new token. On the forced
                        // attempt the same errors are passed straight to the listener, which
                        // prevents an endless refresh loop.
                        if (result.hasAuthSessionExpiredError() || result.hasCoreAuthExceptionError()) {
                            if (forceCoreSessionRefresh) {
                                listener.callMs = System.currentTimeMillis() - callStartTime;
                                listener.onComplete(result);
                            } else {
                                // Refresh the session and retry - one time only
                                callDapi(apiCall, true, listener);
                            }
                        } else {
                            listener.onComplete(result);
                        }
                    }
                });
            }
        };

        // With no worker handler, even a forced refresh falls through to initializeUserSession,
        // which reports the missing worker as an error.
        if (forceCoreSessionRefresh && mAuthWorkerThreadHandler != null) {
            mAuthWorkerThreadHandler.refreshNow(authCallback);
        } else {
            initializeUserSession(authCallback);
        }
    }

    /**
     * A cached session is used at once, on the caller's thread. Only when none is cached does the
     * worker fetch one and call back later.
     */
    private void initializeUserSession(final DapiAnonAuthHandler.AnonAuthCallback callback) {
        if (null == mAuthWorkerThreadHandler) {
            callback.onError("AuthWorker unavailable");
            return;
        }

        AnonymousSession session = mAuthWorkerThreadHandler.getUserSession();
        if (session != null) {
            callback.onSuccess(session);
        } else if (session == null) {
            mAuthWorkerThreadHandler.refreshNow(callback);
        }
    }

    /**
     * Tries three sources in order: WebSettings on API 17 and later, then a throwaway WebView,
     * then the http.agent system property. For example, on API 16 the first step is skipped and
     * the WebView supplies the string.
     */
    private String getDefaultUserAgent(Context context) {
        String defaultUserAgent = "";
        if (Build.VERSION.SDK_INT >= 17) {
            defaultUserAgent = getDefaultUserAgentNewApi();
        }

        // The empty string set at the top reaches this check on older APIs, and null arrives when
        // WebSettings threw, so both cases move on to the WebView fallback.
        if (null == defaultUserAgent || TextUtils.isEmpty(defaultUserAgent)) {
            try {
                WebView webView = new WebView(context);
                defaultUserAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            } catch (Exception e) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Could not get default user agent from WebView", e);
                }

                // Used only when creating or querying the WebView throws; this value may itself be
                // null.
                defaultUserAgent = System.getProperty("http.agent");
            }
        }

        return defaultUserAgent;
    }

    @TargetApi(17)
    private String getDefaultUserAgentNewApi() {
        String defaultUserAgent = null;
        try {
            // Reads mContext, not the parameter of getDefaultUserAgent, so start() must assign
            // mContext before calling getDefaultUserAgent, as it does.
            defaultUserAgent = WebSettings.getDefaultUserAgent(mContext);
        } catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", e);
            }
        }

        return defaultUserAgent;
    }

    /**
     * Reports nothing when no report service is set. The cause is the first matching check, in
     * this order: offline, non-200 status, core auth exception, expired session, no data,
     * otherwise invalid data. For example, a 500 response received while offline is reported as
     * Offline.
     */
    private void reportSelectAdsFailure(List<String> slotNames, String requestId, long totalMs,
                                        long callMs, long authMs, long prepTimeMs, AdEngineResult result) {
        if (mReportService != null) {
            AdEvent.FailedSelectAdsCause cause;
            if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
                cause = AdEvent.FailedSelectAdsCause.Offline;
            } else if (result.getHttpResponse().getStatusCode() != 200) {
                cause = AdEvent.FailedSelectAdsCause.Http;
            } else if (result.hasCoreAuthExceptionError()) {
                cause = AdEvent.FailedSelectAdsCause.AuthException;
            } else if (result.hasAuthSessionExpiredError()) {
                cause = AdEvent.FailedSelectAdsCause.AuthExpired;
            } else if (!result.hasData()) {
                cause = AdEvent.FailedSelectAdsCause.NoData;
            } else {
                cause = AdEvent.FailedSelectAdsCause.InvalidData;
            }

            mReportService.reportSelectAdsFailed(slotNames, requestId, totalMs, callMs,
                    authMs, prepTimeMs, cause, result.getErrorMessage());
        }
    }

    private void reportSelectAdsSuccess(List<String> slotNames, String requestId, long totalMs,
                                        long callMs, long authMs, long prepTimeMs) {
        // Success timings go to the report service only; a null service drops them silently.
        if (mReportService != null) {
            mReportService.reportSelectAdsCompleted(slotNames, requestId, totalMs,
                    callMs, authMs, prepTimeMs);
        }
    }

    // AdRemoteService interface methods

    @Override
    public void start(Context context, AdsDelegate delegate) {
        // The main handler is bound to the context's main looper, so runOnMainThread posts there
        // no matter which thread called it.
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());

        mUserAgent = getDefaultUserAgent(mContext);

        mAuthWorkerThread = new HandlerThread("DapiAuthWorkerThread");
        mAuthWorkerThread.start();

        // When a session arrives, the report service records a mobile session start and, with
        // logging on, the session's ZID is logged.
        mAuthWorkerThreadHandler = new DapiAnonAuthHandler(mContext, mAuthProvider, mAuthWorkerThread.getLooper(), new DapiAnonAuthHandler.SessionCallback() {
            @Override
            public void onComplete() {
                if (mReportService != null) {
                    mReportService.reportMobileSessionStart();
                }

                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("ZID: %s", mAuthWorkerThreadHandler.getUserSession().getZid()));
                }
            }
        });

        // Ask the handler to get us a new anon auth to get started.
        mAuthWorkerThreadHandler.refreshNow();
    }

    @Override
    public void resume() {}

    @Override
    public void pause() {}

    /**
     * Shuts down the auth handler before quitting its thread, then drops pending main-thread posts
     * and the global parameters; each step checks for null, so a repeated call is harmless.
     */
    @Override
    public void destroy() {
        // Shut down services
        if (mAuthWorkerThreadHandler != null) {
            mAuthWorkerThreadHandler.shutdown();
            mAuthWorkerThreadHandler = null;
        }
        // Null before start() and after a first destroy().
        if (mAuthWorkerThread != null) {
            mAuthWorkerThread.quit();
            mAuthWorkerThread = null;
        }

        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        // Remove unneeded client-level components
        removeAllGlobalContextParameters();
    }

    /**
     * Total time runs from entry to completion, and prep time covers only building the call.
     * callMs and authMs are read from the completion block, which callDapi fills before
     * onComplete.
     */
    @Override
    public void selectAds(final List<String> slotNames, final String requestId, AdTargetingParameters targetingParams, final int maxWaterfallLineItems, final SelectAdsListener delegate) {
        final long selectAdsStartTime = System.currentTimeMillis();
        // An empty or null slot list returns without calling the delegate or the report service.
        if (slotNames == null || slotNames.size() == 0) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            }

            return;
        }

        final long prepStartTime = System.currentTimeMillis();
        SelectAdsCall call = new SelectAdsCall(mContext, slotNames, requestId, mClientId);
        call.setContextParameter("device.userAgent", mUserAgent);
        call.setContextParameter("client.maxWaterfallLineItems", maxWaterfallLineItems);
        call.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());

        // The installed-games list is added only when non-empty, so an empty list sends no
        // user.gamelist key.
        List<Long> xPromoInstalledGames = mConfiguration.getXPromoInstalledGames();
        if (!xPromoInstalledGames.isEmpty()) {
            call.setContextParameter("user.gamelist", new JSONArray(xPromoInstalledGames));
        }

        final long prepTime = System.currentTimeMillis() - prepStartTime;

        callAdEngine(call, targetingParams, new TimestampedCompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                long totalTimeMs = System.currentTimeMillis() - selectAdsStartTime;
                // The delegate is called on failure too, with whatever slots the result holds, in
                // the map's iteration order.
                final Map<String, AdSlotResult> ads = result.getAds();

                if (delegate != null) {
                    List<AdSlotResult> adsList = new ArrayList<AdSlotResult>(ads.values());
                    delegate.onSelectAdsComplete(requestId, adsList);
                }

                // Reporting happens after the delegate returns, so a delegate that throws prevents
                // the report.
                if (result.isSuccess()) {
                    reportSelectAdsSuccess(slotNames, requestId, totalTimeMs, callMs, authMs, prepTime);
                } else {
                    reportSelectAdsFailure(slotNames, requestId, totalTimeMs, callMs, authMs, prepTime, result);
                }
            }
        });
    }

    @Override
    public void getAttributes(final Set<String> attributeKeys, final GetAttributesListener listener) {
        // An empty or null key set never reaches the engine; the listener gets an empty map,
        // posted to the main thread.
        if (attributeKeys == null || attributeKeys.size() == 0) {
            if (listener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetAttributes(new HashMap<String, String>());
                    }
                });
            }

            return;
        }

        final GetAttributesCall call = new GetAttributesCall(mContext, attributeKeys, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<GetAttributesResult>() {
            @Override
            public void onComplete(GetAttributesResult result) {
                // A failed result passes the requested keys back along with the engine's error
                // message.
                if (result.isSuccess()) {
                    listener.onGetAttributes(result.getAttributes());
                } else {
                    listener.onFailedToGetAttributes(attributeKeys, result.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setAttributes(final Map<String, Object> attributes, final SetAttributesListener listener) {
        // The empty case reports failure with shouldRetry false, since sending the same input
        // again cannot succeed.
        if (attributes == null || attributes.size() == 0) {
            if (listener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailedToSetAttributes(attributes, false, "attributes were null or empty");
                    }
                });
            }

            return;
        }

        SetAttributesCall call = new SetAttributesCall(mContext, attributes, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<SetAttributesResult>() {
            @Override
            public void onComplete(SetAttributesResult result) {
                // The listener gets back the map it passed in, not values echoed by the engine.
                if (result.isSuccess()) {
                    listener.onSetAttributes(attributes);
                } else {
                    listener.onFailedToSetAttributes(attributes, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {

        // Unlike the attribute methods, there is no empty-input shortcut; any list, empty or not,
        // goes to the engine.
        ReportCall reportCall = new ReportCall(mContext, events, mClientId);
        callAdEngine(reportCall, null, new TimestampedCompletionBlock<ReportResult>() {
            @Override
            public void onComplete(ReportResult result) {
                if (result.isSuccess()) {
                    listener.onReportedEvents(events);
                } else {
                    listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Uses the context passed in here rather than the one from start() to build the call.
     */
    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, final CompleteActivityListener listener) {
        CompleteActivityCall completeActivityCall = new CompleteActivityCall(context, credit, mClientId);
        TimestampedCompletionBlock<CompleteActivityResult> completionCallback = new TimestampedCompletionBlock<CompleteActivityResult>() {
            @Override
            public void onComplete(CompleteActivityResult result) {
                if (result.isSuccess()) {
                    // A successful result without a reward is still reported to the listener as a
                    // failure.
                    if (result.getReward() != null) {
                        listener.onCompleteActivitySuccess(result.getReward());
                    } else {
                        listener.onCompleteActivityFailure("ERROR: Reward is null");
                    }
                } else {
                    // The failure text joins the error type and message, for example "ERROR:
                    // <type> - <message>".
                    listener.onCompleteActivityFailure("ERROR: " + result.getErrorType() + " - " + result.getErrorMessage());
                }
            }
        };

        callAdEngine(completeActivityCall, null, completionCallback);
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void setAdEngineUrlOverride(String urlOverride) {
        mAdEngineUrlOverride = urlOverride;
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {}

    /**
     * Both arguments are mandatory; nulls throw before the parameter set is touched. Added values
     * apply to every later call until they are removed or destroy() runs.
     */
    @Override
    public void addGlobalContextParameter(String name, AdTargetingValue value) {
        if (name == null) {
            throw new NullPointerException("key == null");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }

        mGlobalTargetingParameters.add(name, value);
    }

    @Override
    public void removeGlobalContextParameter(String name) {
        if (name == null) {
            throw new NullPointerException("key == null");
        }
        mGlobalTargetingParameters.remove(name);
    }

    /**
     * Also run by destroy(), so globals do not outlive the service's session.
     */
    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalTargetingParameters.removeAll();
    }

    /**
     * Requires start() to have run and destroy() not yet, because mMainHandler is null outside
     * that window.
     */
    protected void runOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
