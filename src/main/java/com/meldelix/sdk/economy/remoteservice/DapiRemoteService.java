/*
 * Builds requests for an economy service called DAPI from one eagerly created singleton, and turns
 * each reply into a success or error callback. Each public operation wraps its input under a fixed
 * key and passes it to callDapi. callDapi checks authentication, adds device, app and user fields
 * to non-Track methods, may rename the method for hybrid test environments, then runs an
 * EconomyApiCall with a DAPIRemoteServiceRequestListener. That listener parses the reply and
 * stores any cached session token and zid it carries. addUserToRequest then sends those two values
 * on later calls instead of the full credentials, until wipeAll clears them. Each call is traced
 * through a profiler key built from the method name and a running counter.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskResult;
import com.meldelix.sdk.economy.core.MeldelixError;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.Profiler;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare, such as mContext, mScreenLayout, isRemoteServiceStopped,
 * isAirplaneMode, getTimeZone and getAcknowledgedPlayerMessageCodes, which come from
 * RemoteService.
 */
public class DapiRemoteService extends RemoteService {
    private static final String LOG_TAG = DapiRemoteService.class.getSimpleName();
    /**
     * Prefix of every profiler key; the method name and the call's counter value are appended to
     * it, for example DapiRemoteService.callDapi_VirtualGoods.getCatalog_3.
     */
    private static final String CALL_DAPI = "DapiRemoteService.callDapi";

    /**
     * Created when the class is initialised; the private constructor keeps this the only instance.
     */
    private static final DapiRemoteService mInstance = new DapiRemoteService();

    /**
     * Session token returned by the server. addUserToRequest uses it only when it and mZid are
     * both non-null, in place of the full user id and token. The response listener sets it and
     * wipeAll clears it.
     */
    private String mCachedSessionToken;
    /**
     * Player id paired with mCachedSessionToken, taken from a 'zid' or 'gwfZid' field in a
     * successful response.
     */
    private String mZid;
    /**
     * Filled lazily from the configuration in addDeviceToRequest; once non-null it is kept, and
     * wipeAll does not reset it.
     */
    private String mIpAddress;
    private Profiler mProfiler = DefaultProfiler.getInstance();
    /**
     * Running counter that makes each profiler key unique; the first call uses 1 and then
     * increments it.
     */
    private int mProfileCount = 1;

    private DapiRemoteService() {
        mCachedSessionToken = null;
        mZid = null;
    }

    public static DapiRemoteService getInstance() {
        return mInstance;
    }

    /**
     * Always adds the SKU id and SDK version. appVersion and trackSnid are added only when
     * non-null, and trackClientId only when it is not 0.
     */
    private static void addAppParamsToRequest(JSONObject obj) throws JSONException {
        obj.put("appVariantId", EconomyConfiguration.sharedConfiguration().getGameSkuId());
        obj.put("economySdkVersion", "2.16.4.4");
        if (EconomyConfiguration.sharedConfiguration().getGameVersion() != null) {
            obj.put("appVersion", EconomyConfiguration.sharedConfiguration().getGameVersion());
        }
        if (EconomyConfiguration.sharedConfiguration().getTrackSnid() != null) {
            obj.put("trackSnid", EconomyConfiguration.sharedConfiguration().getTrackSnid().toString());
        }
        if (EconomyConfiguration.sharedConfiguration().getTrackClientId() != 0) {
            obj.put("trackClientId", EconomyConfiguration.sharedConfiguration().getTrackClientId());
        }
    }

    /**
     * Collects device facts into a nested 'device' object on obj. Carrier is added only when the
     * telephony service is available, and ipAddress only when a value is cached or the
     * configuration supplies one.
     */
    private void addDeviceToRequest(JSONObject obj) throws JSONException {
        JSONObject line = new JSONObject();

        // ANDROID_ID is read from secure settings on every request rather than cached.
        line.put("id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        line.put("os", "Android");
        line.put("osVersion", Build.VERSION.RELEASE);
        line.put("manufacturer", Build.MANUFACTURER);
        line.put("model", Build.MODEL);

        line.put("layoutSize", mScreenLayout);

        line.put("timeZone", getTimeZone());
        line.put("timeZoneOffset", getTimeZoneOffset());

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Example: a display 1080 pixels wide and 1920 high gives '1080x1920'.
        line.put("screenResolution", metrics.widthPixels + "x" + metrics.heightPixels);
        line.put("screenDensity", metrics.densityDpi);

        // getSystemService can return null; in that case the carrier key is simply left out.
        TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            line.put("carrier", manager.getNetworkOperatorName());
        }

        // Example: a default locale of English in the US gives locale 'en_US' and language 'en'.
        line.put("locale", Locale.getDefault().toString());
        line.put("language", Locale.getDefault().getLanguage().toString());

        // The configured address is read only until one is found; after that the cached value is
        // reused for every request.
        if (mIpAddress == null) {
            mIpAddress = EconomyConfiguration.sharedConfiguration().getIpAddress();
        }
        if (mIpAddress != null) {
            line.put("ipAddress", mIpAddress);
        }

        obj.put("device", line);
    }

    /**
     * Chooses the identity fields. The GWF social network uses gwf-prefixed keys, and any other
     * non-null snid uses plain keys. In both branches the cached zid and token replace the user id
     * and session token once both are known. With a null snid or a null token nothing is added,
     * appId included.
     */
    private void addUserToRequest(JSONObject obj) throws JSONException {
        if (EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.GWF &&
            EconomyConfiguration.sharedConfiguration().getToken() != null) {
            if (mCachedSessionToken != null && mZid != null) {
                obj.put("gwfZid", mZid);
                obj.put("gwfCachedSessionToken", mCachedSessionToken);
            } else {
                obj.put("gwfUserId", EconomyConfiguration.sharedConfiguration().getSnuid());
                obj.put("gwfSessionToken", EconomyConfiguration.sharedConfiguration().getToken());
            }
            obj.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
        } else if (EconomyConfiguration.sharedConfiguration().getSnid() != null &&
                   EconomyConfiguration.sharedConfiguration().getToken() != null) {
            if (mCachedSessionToken != null && mZid != null) {
                obj.put("zid", mZid);
                obj.put("cachedSessionToken", mCachedSessionToken);
            } else {
                obj.put("snid", EconomyConfiguration.sharedConfiguration().getSnid().toString());
                obj.put("userId", EconomyConfiguration.sharedConfiguration().getSnuid());
                obj.put("sessionToken", EconomyConfiguration.sharedConfiguration().getToken());
            }
            obj.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
        }
    }

    /**
     * Central request path for every public operation. Failures before sending are reported to the
     * listener: 403 when the token or zid is missing, 600 in simulated airplane mode. Exceptions
     * while building the request are logged, end the profile and are rethrown as RuntimeException.
     */
    private void callDapi(final String method, final JSONObject params, final RemoteRequestListener listener) {
        // The counter value is captured before incrementing, so this call and its response
        // listener share the same number.
        final int profileCount = mProfileCount++;
        final String profileKey = CALL_DAPI + "_" + method + "_" + profileCount;
        mProfiler.startProfile(profileKey);

        // A stopped service drops the request without calling the listener.
        if (isRemoteServiceStopped()) {
            return;
        }

        try {
            // An empty token counts as missing, the same as null.
            if (EconomyConfiguration.sharedConfiguration().getToken() == null ||
                    EconomyConfiguration.sharedConfiguration().getToken().length() == 0) {
                if (listener != null) {
                    listener.onError(403, "Not authenticated, no token", null);
                }
                return;
            }

            // The zid requirement applies to every snid except GWF, which sends gwf-prefixed
            // credentials instead (see addUserToRequest).
            if (EconomyConfiguration.sharedConfiguration().getZid() == null &&
                    EconomyConfiguration.sharedConfiguration().getSnid() != Economy.Snid.GWF) {
                if (listener != null) {
                    listener.onError(403, "Not authenticated, no zid", null);
                }
                return;
            }

            // When params is given, requestParams is the same object, so the fields added below
            // also appear in the caller's JSONObject.
            JSONObject requestParams = new JSONObject();
            if (params != null) {
                requestParams = params;
            }

            // Methods whose names start with Track are sent with only the caller's parameters: no
            // device, app, user, developerMode, requestId or environment fields.
            if (!method.startsWith("Track")) {
                addDeviceToRequest(requestParams);
                addAppParamsToRequest(requestParams);
                addUserToRequest(requestParams);
                requestParams.put("developerMode", EconomyConfiguration.sharedConfiguration().isDeveloperMode());
                // A fresh random UUID is made per request, so two sends of the same payload still
                // carry distinct ids.
                requestParams.put("requestId", UUID.randomUUID());

                // Each hybrid variant sends the same environment value as its base environment;
                // any other environment adds no 'environment' key.
                if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                        EconomyManager.TestEnvironment.SMOKE ||
                        EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                                EconomyManager.TestEnvironment.SMOKE_HYBRID) {
                    requestParams.put("environment", "smoke");
                } else if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                        EconomyManager.TestEnvironment.STAGING ||
                        EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                                EconomyManager.TestEnvironment.STAGING_HYBRID) {
                    requestParams.put("environment", "staging");
                }
            }

            // Hybrid environments route VirtualGoods and InAppPurchase calls to their staging variants
            String realMethod = method;
            // Example: under SMOKE_HYBRID, 'VirtualGoods.getCatalog' becomes
            // 'VirtualGoods-staging.getCatalog'. 'Track.logCount' keeps its name because its
            // prefix is neither VirtualGoods nor InAppPurchase. The prefix match ignores case, but
            // the new name keeps the prefix as it was written.
            if ((EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                        EconomyManager.TestEnvironment.SMOKE_HYBRID ||
                        EconomyConfiguration.sharedConfiguration().getTestEnvironment() ==
                                EconomyManager.TestEnvironment.STAGING_HYBRID)) {
                // split takes a regex, so the dot is escaped; a name with no dot yields one
                // component and is left unchanged.
                String[] components = method.split("\\.");
                if (components.length > 1) {
                    String apiType = components[0];
                    if (apiType.equalsIgnoreCase("VirtualGoods") ||
                            apiType.equalsIgnoreCase("InAppPurchase")) {
                        realMethod = apiType + "-staging" + "." + components[1];
                    }
                }
            }

            EconomyLog.d(LOG_TAG, "REQUEST: " + realMethod);
            EconomyLog.d(LOG_TAG, "Params: " + requestParams);
            mProfiler.checkpoint(profileKey, "Params set");

            // When airplane mode is reported, no network call is made and the listener gets code
            // 600.
            if (!isAirplaneMode()) {
                Session session = EconomyConfiguration.sharedConfiguration().getSession();
                mProfiler.checkpoint(profileKey, "Calling DAPI");

                // A new call object and a new listener are made per request; the listener receives
                // the rewritten method name and this call's counter.
                EconomyApiCall apiCall = new EconomyApiCall(realMethod, requestParams, session);
                DAPIRemoteServiceRequestListener requestListener = new DAPIRemoteServiceRequestListener(realMethod, listener, profileCount);
                apiCall.execute(requestListener);
            } else {
                mProfiler.checkpoint(profileKey, "No call, simulated airplane mode");
                EconomyLog.i(LOG_TAG, "DAPI call failed because of offline mode.");
                if (listener != null) {
                    listener.onError(600, "Could not connect to server (simulated airplane mode)", null);
                }
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not call DAPI", e);
            mProfiler.checkpoint(profileKey, "DAPI exception");
            mProfiler.stopProfileAndPrint(profileKey, false);
            // The listener is not notified on this path; the caller receives the RuntimeException
            // with the original exception as its cause.
            throw new RuntimeException("DAPI Exception Occurred: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sends the incentive as a 'transaction' to the same server method as
     * createVirtualTransaction. A JSONException while building the wrapper is reported to the
     * listener as 500.
     */
    @Override
    public void applyIncentive(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("transaction", params);

            callDapi("VirtualGoods.createTransaction", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Apply Incentive request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Wraps the purchase under 'purchase' for InAppPurchase.handle; the other purchase methods use
     * the same wrapper key.
     */
    @Override
    public void createIAPPurchase(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("purchase", params);

            callDapi("InAppPurchase.handle", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }


    @Override
    public void createVirtualTransaction(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("transaction", params);

            callDapi("VirtualGoods.createTransaction", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Batch form: the array goes under 'transactions' rather than 'transaction', to the same
     * server method as the single form.
     */
    @Override
    public void createVirtualTransactions(JSONArray params, RemoteRequestListener listener) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("transactions", params);

            callDapi("VirtualGoods.createTransaction", obj, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchases request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Same 'purchase' wrapper, sent to InAppPurchase.recordFailure.
     */
    @Override
    public void failIAPPurchase(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("purchase", params);

            callDapi("InAppPurchase.recordFailure", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Passes params through without a wrapper key; with null params, callDapi starts from an empty
     * object.
     */
    @Override
    public void fetchAllCustomAttributes(JSONObject params, RemoteRequestListener listener) {
        callDapi("VirtualGoods.getCustomAttributes", params, listener);
    }

    /**
     * Always sends both fetch dates, unlike fetchItemCatalog, which sends them only when the local
     * catalog has items.
     */
    @Override
    public void fetchCurrenciesAndGoods(RemoteRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

            // clientTime is sent only in developer mode, and only when the current client time is
            // requested or a fixed time is set.
            if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() &&
                    (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() ||
                    EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
                params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
            }

            params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
            params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());

        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not fetch currencies and goods.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        callDapi("VirtualGoods.getCurrenciesAndGoods", params, listener);
    }

    @Override
    public void fetchItemCatalog(RemoteRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

            if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() &&
                    (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() ||
                    EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
                params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
            }

            // With an empty local catalog, the fetch dates are left out of the request.
            if (EconomyManager.getSharedManager().getCatalog().getAllItems().size() != 0) {
                params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
                params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
            }

        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not fetch item catalog.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        callDapi("VirtualGoods.getCatalog", params, listener);
    }

    /**
     * Params go through unwrapped to InAppPurchase.getTransactionHistory.
     */
    @Override
    public void fetchRealMoneyPurchases(JSONObject params, RemoteRequestListener listener) {
        callDapi("InAppPurchase.getTransactionHistory", params, listener);
    }

    /**
     * Builds the fullest request: acknowledged messages, optional clientTime, both fetch dates,
     * the push contact token when one exists, and the last synced checkpoint when it is 0 or more.
     */
    @Override
    public void fetchStartupData(RemoteRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

            if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() &&
                    (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() ||
                    EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
                params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
            }

            params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
            params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());

            String contactToken = EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
            if (contactToken != null) {
                params.put("contactToken", contactToken);
            }

            // A negative checkpoint is not sent; for example -1 leaves the key out, while 0 is
            // sent.
            if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
                params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not fetch startup data.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        callDapi("VirtualGoods.getStartupData", params, listener);
    }

    /**
     * Requests the user state with acknowledged messages and, when it is not negative, the last
     * synced checkpoint.
     */
    @Override
    public void fetchUserAccountData(RemoteRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

            if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() &&
                    (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() ||
                    EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
                params = new JSONObject();
                params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
            }

            if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
                params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not fetch user account data.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        callDapi("VirtualGoods.getUserState", params, listener);
    }

    /**
     * Same 'purchase' wrapper, sent to InAppPurchase.finish.
     */
    @Override
    public void finishIAPPurchase(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("purchase", params);

            callDapi("InAppPurchase.finish", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Wraps the input under 'incentive' for VirtualGoods.prepareIncentive.
     */
    @Override
    public void prepareIncentive(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("incentive", params);

            callDapi("VirtualGoods.prepareIncentive", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * The events array is wrapped under 'events' for VirtualGoods.recordEvents.
     */
    @Override
    public void recordEvents(JSONArray params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("events", params);

            callDapi("VirtualGoods.recordEvents", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Record Events request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * The wrapper key is the singular 'revertTransaction', for VirtualGoods.revertTransaction.
     */
    @Override
    public void revertTransactions(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("revertTransaction", params);

            callDapi("VirtualGoods.revertTransaction", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Revert Transaction request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Same 'purchase' wrapper, sent to InAppPurchase.screen.
     */
    @Override
    public void screenIAPPurchase(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("purchase", params);

            callDapi("InAppPurchase.screen", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Screen Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Counters go under 'playerCounters'; the info log is written before the request is built.
     */
    @Override
    public void storeCounters(JSONObject params, RemoteRequestListener listener) {
        try {
            EconomyLog.i(LOG_TAG, "counter :: Sending counters to DAPI server");
            JSONObject req = new JSONObject();
            req.put("playerCounters", params);
            callDapi("VirtualGoods.setPlayerCounters", req, listener);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Store Counters request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * The wrapper key 'customAttributes' is used for VirtualGoods.setCustomAttributes.
     */
    @Override
    public void storeCustomAttributes(JSONObject params, RemoteRequestListener listener) {
        try {
            JSONObject req = new JSONObject();
            req.put("customAttributes", params);

            callDapi("VirtualGoods.setCustomAttributes", req, listener);

        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Store Custom Attributes request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Params go through unwrapped to VirtualGoods.updateUserMapping.
     */
    @Override
    public void mapPlayer(JSONObject params, RemoteRequestListener listener) {
         callDapi("VirtualGoods.updateUserMapping", params, listener);
    }

    /**
     * Sends the other account's zid, player id and token; otherSnid is added only when it is
     * non-null.
     */
    @Override
    public void mergePlayerData(RemoteRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            Economy.Snid otherSnid = EconomyConfiguration.sharedConfiguration().getOtherSnid();
            if (otherSnid != null) {
                params.put("otherSnid", otherSnid.toString());
            }
            params.put("otherZid", EconomyConfiguration.sharedConfiguration().getOtherZid());
            params.put("otherPlayerId", EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
            params.put("otherToken", EconomyConfiguration.sharedConfiguration().getOtherToken());
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not merge player data.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        callDapi("VirtualGoods.merge", params, listener);
    }

    /**
     * A Track method with no listener: callDapi skips the device, app and user fields, and there
     * is no one to tell about early failures.
     */
    @Override
    public void logCount(JSONObject params) {
        callDapi("Track.logCount", params, null);
    }

    /**
     * Clears the cached zid and session token after calling super.wipeAll, so the next request
     * sends full credentials again.
     */
    @Override
    public void wipeAll() {
        super.wipeAll();
        mCachedSessionToken = null;
        mZid = null;
    }

    /**
     * Receives the result of one EconomyApiCall and maps it to the RemoteRequestListener. There
     * are four cases: a transport error, a null result, a server 'error' object, or a 'data'
     * payload. It writes the enclosing service's cached token and zid, so a successful response
     * changes the credentials used by later requests.
     */
    private class DAPIRemoteServiceRequestListener implements ResponseListener<JSONObject> {
        private static final long serialVersionUID = -898697335109843437L;

        private RemoteRequestListener mListener;
        private String mMethod;
        private String mProfilerKey;

        public DAPIRemoteServiceRequestListener(String method, RemoteRequestListener listener, int profileCount) {
            mMethod = method;
            mListener = listener;
            // Rebuilt from the method name and counter given by the caller.
            mProfilerKey = CALL_DAPI + "_" + method + "_" + profileCount;
        }

        @Override
        public void onComplete(TaskResult<JSONObject> tr) {
            JSONObject result = tr.getResult();
            MeldelixError error = tr.getError();

            // Replies that arrive after the service has stopped are dropped with no callback.
            if (isRemoteServiceStopped()) {
                return;
            }
            
            // Any transport-level error is reported as code 500, together with whatever result
            // object came back.
            if (error != null) {

                mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + 500);
                mProfiler.stopProfileAndPrint(mProfilerKey, false);

                if (mListener != null) {
                    mListener.onError(500, new StringBuilder()
                            .append("Request failed with error code (")
                            .append(500).append(")").toString(), result);
                }
            } else {
                // A call with neither an error nor a result is treated as an internal server
                // error: code 500 and no payload.
                if (result == null) {
                    mProfiler.checkpoint(mProfilerKey, "DAPI call finished with error: " + "Internal Server Error - Unknown error");
                    mProfiler.stopProfileAndPrint(mProfilerKey, false);
                    EconomyLog.e(LOG_TAG, "DAPI Error Occurred: " + mMethod + ": 500" + " --- Internal Server Error - Unknown error --- null response");
                    if (mListener != null) {
                        mListener.onError(500, "Internal Server Error - Unknown error", null);
                    }
                } else {
                    try {
                        // Server errors arrive as error.message and error.type. A missing field
                        // throws JSONException, which the catch below reports as a parse failure.
                        if (result.has("error")) {
                            String msg = result.getJSONObject("error").getString("message");
                            String errorType = result.getJSONObject("error").getString("type");

                            int errorCode = -1;

                            try {
                                // Example: type '409' gives code 409; type 'AUTH' leaves the code
                                // at -1.
                                errorCode = Integer.parseInt(errorType);
                            } catch (NumberFormatException e) {
                                // non-numeric error type keeps code -1
                            }

                            EconomyLog.i(LOG_TAG, msg);

                            mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorCode);
                            mProfiler.stopProfileAndPrint(mProfilerKey, false);

                            if (mListener != null) {
                                mListener.onError(errorCode, "Request failed with error code (" +
                                        errorCode + ")", result);
                            }
                        } else {
                            JSONObject data = null;
                            // get throws JSONException when "data" is missing. The outer catch
                            // then reports an error to the listener.
                            Object dataField = result.get("data");
                            // The payload is parsed only when 'data' holds a string of JSON text;
                            // for any other kind of value, data stays null.
                            if(dataField instanceof String) {
                                data = new JSONObject((String) dataField);
                            }
                            // instanceof is false for null, so this branch runs only when the
                            // string was parsed into an object.
                            if (data instanceof JSONObject) {
                                // The gwf-prefixed keys are checked first and the plain keys after
                                // them. So if a payload carried both, 'cachedSessionToken' and
                                // 'zid' would overwrite the gwf values.
                                if (data != null && data.has("gwfCachedSessionToken")) {
                                    try {
                                        mCachedSessionToken = data.getString("gwfCachedSessionToken");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                if (data != null && data.has("gwfZid")) {
                                    try {
                                        mZid = data.getString("gwfZid");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                if (data != null && data.has("cachedSessionToken")) {
                                    try {
                                        mCachedSessionToken = data.getString("cachedSessionToken");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                if (data != null && data.has("zid")) {
                                    try {
                                        mZid = data.getString("zid");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                mProfiler.checkpoint(mProfilerKey, "Finished DAPI call");
                                mProfiler.stopProfileAndPrint(mProfilerKey, true);

                                if (mListener != null) {
                                    // The listener receives the parsed data object, not the whole
                                    // response.
                                    mListener.onSuccess(data);
                                }
                            } else if (mMethod.startsWith("Track")) {
                                mProfiler.stopProfileAndPrint(mProfilerKey, false);
                            }
                        }
                    } catch (JSONException e) {
                        // A missing 'data' key, malformed JSON in 'data', or missing error fields
                        // all end here: code 500 with the raw result.
                        EconomyLog.w(LOG_TAG, "Unable to parse response from DAPI request");
                        mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + 500);
                        mProfiler.stopProfileAndPrint(mProfilerKey, false);
                        if (mListener != null) {
                            mListener.onError(500, "Unable to parse response from DAPI request", result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Thin subclass of ApiCall whose only change is that execute is synchronized on the call
     * object.
     */
    private static class EconomyApiCall extends ApiCall {

        EconomyApiCall(String method, JSONObject params, Session session) {
            super(method, params, session);
        }

        @Override
        public synchronized void execute(ResponseListener<JSONObject> listener) {
            super.execute(listener);
        }

    }
}
