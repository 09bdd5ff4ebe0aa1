/*
 * Defines the base of the network back ends that the economy code calls through getInstance, which
 * reads the configured network mode on every call and returns either the DAPI or the HTTP
 * singleton. Subclasses implement each request method and report results to a
 * RemoteRequestListener. The base class holds state shared by all back ends: the context and
 * screen-size bits captured by initialize, plus airplane-mode and stopped flags that callers set
 * and read. It also offers helpers that format acknowledged player-message codes and the device
 * time zone for request building.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.content.res.Configuration;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All implementations of the RemoteService must be singletons.
 * They must also implement singleton access through getInstance function.
 *
 */
public abstract class RemoteService {
    private static final String LOG_TAG = RemoteService.class.getSimpleName();
    /**
     * Stays -1 until initialize succeeds; afterwards it holds only the screen-size bits of the
     * configuration's screenLayout.
     */
    protected int mScreenLayout = -1;
    protected Context mContext;
    protected boolean mAirplaneMode = false;
    protected boolean mRemoteServiceStopped = false;

    public RemoteService() {

    }

    public abstract void fetchStartupData(RemoteRequestListener listener);

    public abstract void fetchUserAccountData(RemoteRequestListener listener);

    public abstract void fetchAllCustomAttributes(JSONObject request, RemoteRequestListener listener);

    public abstract void fetchRealMoneyPurchases(JSONObject request, RemoteRequestListener listener);

    public abstract void createVirtualTransaction(JSONObject request, RemoteRequestListener listener);

    public abstract void createVirtualTransactions(JSONArray requests, RemoteRequestListener listener);

    public abstract void applyIncentive(JSONObject request, RemoteRequestListener listener);

    public abstract void prepareIncentive(JSONObject request, RemoteRequestListener listener);

    public abstract void fetchItemCatalog(RemoteRequestListener listener);

    public abstract void storeCustomAttributes(JSONObject request, RemoteRequestListener listener);

    public abstract void storeCounters(JSONObject request, RemoteRequestListener listener);

    public abstract void revertTransactions(JSONObject request, RemoteRequestListener listener);

    public abstract void recordEvents(JSONArray request, RemoteRequestListener listener);

    public abstract void onDestroy();

    public abstract void fetchCurrenciesAndGoods(RemoteRequestListener listener);

    public abstract void logCount(JSONObject request);

    public abstract void mapPlayer(JSONObject request, RemoteRequestListener listener);

    public abstract void createIAPPurchase(JSONObject request, RemoteRequestListener listener);

    public abstract void screenIAPPurchase(JSONObject request, RemoteRequestListener listener);

    public abstract void finishIAPPurchase(JSONObject request, RemoteRequestListener listener);

    public abstract void failIAPPurchase(JSONObject request, RemoteRequestListener listener);

    public abstract void mergePlayerData(RemoteRequestListener listener);

    /**
     * No instance is cached here, so changing the network mode in the configuration changes which
     * singleton later calls receive.
     */
    public static RemoteService getInstance() {
        RemoteService remoteService = null;

        if (EconomyConfiguration.sharedConfiguration().getNetworkMode() ==
                EconomyConfiguration.NetworkMode.DAPI) {
            remoteService = DapiRemoteService.getInstance();
        } else {
            remoteService = HttpRemoteService.getInstance();
        }

        return remoteService;
    }

    /**
     * Joins the codes of the acknowledged cached messages with commas, e.g. codes A and B give
     * "A,B", and an empty list gives "". Any exception is logged and the text built so far is
     * returned.
     */
    protected String getAcknowledgedPlayerMessageCodes() {
        StringBuilder codes = new StringBuilder();

        try {
            List<PlayerMessage> messages =
                    LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(true);
            for(PlayerMessage message : messages) {
                codes.append(message.getCode());
                codes.append(",");
            }
            if (!messages.isEmpty()) {
                // Drops the trailing comma; the isEmpty guard keeps deleteCharAt(-1) from throwing
                // on an empty builder.
                codes.deleteCharAt(codes.length() - 1);
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get acknowledged player messages codes", e);
        }

        return codes.toString();
    }

    protected String getTimeZone() {
        TimeZone cal = TimeZone.getDefault();
        // Passing whether the current moment is in daylight time picks the matching short name, so
        // the abbreviation follows the season in effect now.
        return cal.getDisplayName(cal.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    protected String getTimeZoneOffset() {
        // The "Z" pattern yields the numeric offset from UTC, such as "+0100" or "-0500".
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * If reading the configuration fails, the context is still stored and mScreenLayout keeps its
     * previous value, -1 before any success.
     */
    public void initialize(Context context) {
        this.mContext = context;
        try {
            mScreenLayout =  mContext.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not determine screen layout value!", e);
        }
    }

    public boolean isAirplaneMode() {
        return mAirplaneMode;
    }

    public void setAirplaneMode(boolean airplaneMode) {
        this.mAirplaneMode = airplaneMode;
    }

    public boolean isRemoteServiceStopped() {
        return mRemoteServiceStopped;
    }

    public void setRemoteServiceStopped(boolean remoteServiceStopped) {
        this.mRemoteServiceStopped = remoteServiceStopped;
    }

    /**
     * Store fronts compare request error codes with this value (428) to treat a purchase as
     * permanently rejected rather than as a transient failure.
     */
    public static int getServerRejectedRequestCode() {
        return 428;
    }

    /**
     * Does nothing in the base class; a back end with state to clear can override it.
     */
    public void wipeAll() {
    }
}
