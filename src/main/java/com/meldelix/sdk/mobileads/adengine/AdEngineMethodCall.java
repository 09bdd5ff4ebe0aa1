/*
 * Base for ad engine API calls: builds request parameters from a context object describing client,
 * stored client values, ad identifier, network, device, display, locale and carrier, a misc object
 * with the client id, and the output format. Subclasses give the method name and add their own
 * parameters by overriding getParameters and calling it first. The plugin name comes from static
 * state read in the constructor, so setPluginName only affects calls built afterwards. postExecute
 * passes a result's clientStorage updates to the shared AdEngineClientStorage, whose values
 * getContext sends with later calls.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.service.ApiCall;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {
    /**
     * Top-level parameter keys; getParameters adds the override URL and debug mode only when they
     * are set.
     */
    interface AdEngineParameter {
        static final String Context = "context";
        static final String Misc = "misc";
        static final String OutputFormat = "outputFormat";
        static final String ClientId = "clientId";
        // internal parameters to AdEngineMethodCall not meant to be user-specified
        static final String AdEngineURLOverride = "adEngineUrlOverride";
        static final String DebugMode = "debugMode";

    }

    /**
     * Fixed values placed in the parameters and context.
     */
    interface AdEngineValue {
        interface OutputFormat {
            static final String JSON = "json";
        }

        interface ClientType {
            static final String MobileNative = "MobileNative";
        }

        interface ConnectionType {
            static final String Wifi = "WIFI";
            static final String Mobile = "MOBILE";
            static final String NoConnection = "DISCONNECTED";
        }

        interface Os {
            static final String Android = "Android";
        }

    }

    static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();

    static final String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";

	public interface AdEnginePlugin {
		static final String STAGING = "adEngine-staging";
		static final String PRODUCTION = "adEngine";
	}

    /**
     * Context keys callers can supply through setContextParameter, which getContext copies in
     * after its own values.
     */
    public interface AdEngineContextParameter {
        static final String AppVersion = "appClient.appVersion";
        static final String ZLiveId = "alternateUserId.zLiveId";
        static final String FacebookId = "alternateUserId.facebookId";
        static final String GwfId = "alternateUserId.gwfId";
        static final String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        static final String ZLiveToken = "alternateUserToken.zliveToken";
        static final String FacebookToken = "alternateUserToken.facebookToken";
        static final String GwfToken = "alternateUserToken.gwfToken";
    }

    /**
     * Context keys that getContext fills from the device and the SDK itself.
     */
    interface AdEngineInternalContextParameter {
        static final String ClientVersion = "client.version";
        static final String ClientType = "client.type";
        static final String ClientStorage = "clientStorage";
        static final String MraidVersion = "client.mraidVersion";
        static final String DeviceAdvertisingIdentifier = "device.idfa";
        static final String LimitedAdTracking = "device.limitedAdTracking";
        static final String AndroidId = "device.androidId";
        static final String Connection = "device.connection";
        static final String ConnectionSubTypeId = "device.connectionSubTypeId";
        static final String Os = "device.os";
        static final String OsVersion = "device.osVersion";
        static final String Manufacturer = "device.manufacturer";
        static final String Model = "device.model";
        static final String Carrier = "device.carrier";
        static final String Locale = "device.locale";
        static final String CountryCode = "geo.countryCode";
        static final String UtcOffset = "client.utcOffset";
        static final String ScreenResolution = "device.screenResolution";
        static final String ScreenDensity = "device.screenDensity";
        static final String LayoutSize = "device.layoutSize";
        static final String PhoneType = "device.phoneType";
    }

	static String DEFAULT_PLUGIN = AdEnginePlugin.PRODUCTION;

    /**
     * Plugin name read by each constructor; starts as production.
     */
    private static String PLUGIN = DEFAULT_PLUGIN;

    private final int mClientId;
    /**
     * Caller-set context values, copied into the context after the computed ones.
     */
    private final JSONObjectBuilder mContextOverrides;
    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;
    protected final Context mApplicationContext;

	/**
	 * A null name is ignored and the previous name kept.
	 */
	public static void setPluginName(String plugin)
	{
		if (plugin != null) {
			PLUGIN = plugin;
		}
	}

    public AdEngineMethodCall(Context context, String method, int clientId) {
        super(PLUGIN, method);
        this.mApplicationContext = context.getApplicationContext();
        mClientId = clientId;
        mContextOverrides = new JSONObjectBuilder();
    }

    /**
     * No active network sends "DISCONNECTED"; a mobile network also sends its numeric subtype,
     * e.g. subtype 13 becomes "13"; Wi-Fi sends no subtype; any other type sends its upper-cased
     * type name.
     */
    protected void addConnectionInfo(JSONObject context) throws JSONException {
        ConnectivityManager cm = (ConnectivityManager)mApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) {
            context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.NoConnection);
        } else {
			int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
				context.put(AdEngineInternalContextParameter.ConnectionSubTypeId, String.valueOf(networkInfo.getSubtype()));
			} else if (type == ConnectivityManager.TYPE_WIFI) {
                context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
            } else {
				// for unrecognized types, pass the network type name
				context.put(AdEngineInternalContextParameter.Connection,
						networkInfo.getTypeName().toUpperCase(Locale.US));
			}
        }
    }

    protected void addDeviceInfo(JSONObject context) throws JSONException {
        context.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        context.put(AdEngineInternalContextParameter.OsVersion, Build.VERSION.RELEASE);
        context.put(AdEngineInternalContextParameter.Manufacturer, Build.MANUFACTURER);
        context.put(AdEngineInternalContextParameter.Model, Build.MODEL);
    }

    protected void addDisplayMetrics(JSONObject context) throws JSONException {
        WindowManager windowManager = (WindowManager)mApplicationContext
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

		context.put(AdEngineInternalContextParameter.ScreenResolution,
				displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        context.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(displayMetrics.densityDpi));

        // Sent as -1 when reading the configuration throws; otherwise only the screen size bits of
        // screenLayout are kept.
        int layoutSize = -1;
        try {
            layoutSize = mApplicationContext.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch(Exception e) {
            Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, e);
        }
        context.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(layoutSize));
    }

    protected void addLocaleInfo(JSONObject context) throws JSONException {
        context.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
        context.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
        // Offset in minutes at the current moment, so daylight saving is included; e.g. UTC+5:30
        // is 19800000 ms / 60000 = 330.
        context.put(AdEngineInternalContextParameter.UtcOffset,
                (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L));
    }

    protected void addTelephonyInfo(JSONObject context) throws JSONException {
        TelephonyManager telephonyManager = (TelephonyManager)mApplicationContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony service the carrier and phone type are left out.
        if (telephonyManager != null) {
            context.put(AdEngineInternalContextParameter.Carrier, telephonyManager.getNetworkOperatorName());
            context.put(AdEngineInternalContextParameter.PhoneType, telephonyManager.getPhoneType());
        }
    }

    public void copyContextParameters(JSONObject parameters)
    {
        mContextOverrides.copyFrom(parameters);
    }

    public String getAdEngineURLOverride() {
        return mAdEngineURLOverride;
    }

    public int getClientId() {
        return mClientId;
    }

    /**
     * Builds the context in a fixed order: client fields, stored client values, identifiers,
     * environment, and finally the caller overrides.
     */
    protected JSONObject getContext() throws JSONException {
        JSONObject context = new JSONObject();

        context.put(AdEngineInternalContextParameter.ClientVersion, "4.6.1");
        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
        // Empty storage gives null here, and putting null removes the key, so no clientStorage
        // entry is sent.
        context.put(AdEngineInternalContextParameter.ClientStorage,
                AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, "1.0");

        GooglePlayServicesProxy gpsProxy = GooglePlayServicesProxy.getInstance();

        try {
            // A missing Play services library surfaces as IllegalStateException, so building
            // parameters fails rather than sending a request without an identifier.
            gpsProxy.loadAdvertisingInfo(mApplicationContext);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException( "GooglePlayServices SDK is missing!", e);
        }

        String adId = gpsProxy.getAdId();
        boolean hasAdId = adId != null;

        // The ad identifier and its limited-tracking flag are sent when available; otherwise the
        // Android ID is sent in their place.
        if (hasAdId) {
            context.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, adId);
            context.put(AdEngineInternalContextParameter.LimitedAdTracking, gpsProxy.getLimitedAdTracking());
        } else {
            ContentResolver cr = mApplicationContext.getContentResolver();
            context.put(AdEngineInternalContextParameter.AndroidId,
                    Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));
        }

        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);
        // Done last, so overrides are applied after every computed value.
        mContextOverrides.copyTo(context);
        return context;
    }

    protected JSONObject getMisc() throws JSONException {
        JSONObject misc = new JSONObject ();

        misc.put(AdEngineParameter.ClientId, mClientId);

        return misc;
    }

    /**
     * Result shape, e.g. {"context":{...},"misc":{"clientId":7},"outputFormat":"json"}, plus
     * adEngineUrlOverride when non-empty and debugMode true only when enabled.
     */
    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject context = getContext();
        JSONObject misc = getMisc();
        JSONObject parameters = new JSONObject();

        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);

        if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }

        if (mDebugMode) {
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }

        return parameters;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * A result without clientStorage gives null updates, which update ignores, leaving storage and
     * preferences unchanged.
     */
    @Override
    protected void postExecute(AdEngineResult result) {
        AdEngineClientStorage.getSharedStorage(mApplicationContext).update(result.getClientStorageUpdates());
    }

    public void setAdEngineURLOverride(String urlOverride) {
        mAdEngineURLOverride = urlOverride;
    }

    public void setContextParameter(String key, int value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(String key, String value) {
        mContextOverrides.put(key, value);
    }

    /**
     * The list is turned into a JSON array when this is called.
     */
    public void setContextParameter(String key, List<String> value) {
        mContextOverrides.put(key, new JSONArray(value));
    }

    public void setContextParameter(String key, JSONArray value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(String key, JSONObject value) {
        mContextOverrides.put(key, value);
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
