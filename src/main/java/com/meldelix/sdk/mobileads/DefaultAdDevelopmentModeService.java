/*
 * Loads a development-mode ad into an interstitial MRAID web view built from a payload and payload
 * type read from the configuration. start only calls loadAd, which wraps the two strings in a JSON
 * object, turns that into AdContent and then MRAIDContent, and loads the result into a new web
 * view with a private delegate. The delegate logs load success or failure and builds supported
 * features from its context; its other callbacks do nothing or return false. destroy tears down
 * the web view and drops the configuration, so loadAd must not run after it.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdDevelopmentModeService implements AdDevelopmentModeService { 

	private static final String LOG_TAG = DefaultAdDevelopmentModeService.class.getSimpleName();
	
	/**
	 * Content from the most recent successful loadAd; each load replaces it.
	 */
	private MRAIDContent mMRAIDContent;
	private MRAIDWebView mMRAIDWebView;
	private AdConfiguration mConfiguration;
	
	public DefaultAdDevelopmentModeService(AdConfiguration configuration) {
        mConfiguration = configuration;
	}

	@Override
	public void destroy() {
		// Null when destroy runs before any load, or after loadAd returned early on a JSON error.
		if (mMRAIDWebView != null) {
			mMRAIDWebView.destroy();
		}
		mMRAIDWebView = null;
		mConfiguration = null;
	}

	@Override
	public void loadAd(Context context) {
        String payload = mConfiguration.getDevelopmentModePayload();
        String payloadType = mConfiguration.getDevelopmentModePayloadType();
		// Stays null only on the error path, which returns before it is used.
		AdContent adContent = null;

        JSONObject json = new JSONObject();
        try {
        	// A JSONException from put or from the AdContent constructor sends control to the
        	// catch, which logs and returns without touching the existing web view.
        	json.put("payload", payload);
        	json.put("payloadType", payloadType);
        	
        	adContent = new AdContent(json);
        } catch (JSONException e) {
        	AdLog.e(LOG_TAG, "Unable to create development mode ad content, " + e.getLocalizedMessage());
        	return;
        }

        mMRAIDContent = MRAIDContent.createFromAdContent(adContent, context);

    	mMRAIDWebView = new MRAIDWebView(context, new DevelopmentModeMRAIDDelegate(context));
    	// The placement type is set before the content is loaded into the view.
    	mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
    	mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {
	}

	@Override
	public void start(Context context, AdsDelegate adsDelegate) {
		// The delegate argument is not used, and setAdsDelegate ignores its argument too.
		loadAd(context);
	}
	
	private class DevelopmentModeMRAIDDelegate implements MRAIDDelegate {
		
		private Context mContext;
		
		DevelopmentModeMRAIDDelegate(Context context) {
			mContext = context;
		}

		@Override
		public void close(MRAIDWebView mraidWebView) {
		}

		@Override
		public void collapse(MRAIDWebView mraidWebView) {
		}

		@Override
		public void credit(MRAIDWebView mraidWebView, String payload, String signature) {
		}

		@Override
		public boolean expand(MRAIDWebView mraidWebView) {
			return false;
		}

		@Override
		public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView) {
			// A new features object is built from the stored context on every call.
			return new MRAIDSupportedFeatures(mContext);
		}

		@Override
		public void hideView(MRAIDWebView mraidWebView, View childView) {
		}

		@Override
		public void onFailedToLoad(MRAIDWebView mraidWebView) {
            AdLog.e(LOG_TAG, "Failed to load MRAIDWebView.");
		}

		@Override
		public void onLoaded(MRAIDWebView mraidWebView) {
            AdLog.d(LOG_TAG, "Loaded MRAIDWebView succesfully.");
		}

		@Override
		public void openMRAID(MRAIDWebView mraidWebView, String url) {
		}

		@Override
		public void openURL(MRAIDWebView mraidWebView, String url) {
		}

		@Override
		public boolean playVideo(MRAIDWebView mraidWebView, String videoLink, PlayVideoCallback videoCallback) {
			return false;
		}

		@Override
		public void proceed(MRAIDWebView mraidWebView) {
		}

		@Override
		public void report(MRAIDWebView mraidWebView, String event, JSONObject params) {
		}

		@Override
		public boolean resize(MRAIDWebView mraidWebView, JSONObject jsonObject, MRAIDBridge bridge) {
			return false;
		}

		@Override
		public boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback callback) {
			return false;
		}

		@Override
		public boolean showView(MRAIDWebView mraidWebView, View view) {
			return false;
		}

		@Override
		public void toast(MRAIDWebView mraidWebView, String message, int length) {
		}

		@Override
		public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose) {
		}
	}
}
