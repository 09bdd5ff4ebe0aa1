/*
 * Wraps the Tapjoy SDK behind static entry points and reports its events back to the game's native
 * layer. InitTapjoy must run first: it creates the single Instance from the app context and main
 * activity, and every other static call except IsConnected and the privacy setters does nothing
 * while Instance is null. ConnectToTapjoy starts the SDK connection, and success reaches native
 * code through nativeOnTapjoyConnect. Request, show, dismiss and availability calls all work on
 * one cached placement, and the SDK's placement callbacks report show and dismiss events back to
 * native code.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.wizardofoz.R;

import java.util.Hashtable;

public class TapjoyOfferwall implements TJPlacementListener {
    public static final String TAG = "TapjoyOfferwall";

    private Activity mActivity;
    private Context mContext;

    public static TapjoyOfferwall Instance;

    /**
     * Fields are set only while no Instance exists; InitTapjoy assigns Instance after this
     * constructor returns, so the object it builds always gets the context and activity.
     */
    public TapjoyOfferwall(Context context, Activity activity){
        if(Instance == null) {
            mContext = context;
            mActivity = activity;
        }
    }

    private void initTapjoy(Boolean debugEnabled){
        Tapjoy.setDebugEnabled(debugEnabled);
    }

    /**
     * Runs from the connect listener, not from a placement, and binds the SDK to the stored
     * activity before telling native code the connection is ready.
     */
    public void onConnectSuccess(){
        Log.i(TAG, "Tapjoy Connect Success");
        Tapjoy.setActivity(mActivity);
        nativeOnTapjoyConnect();
    }

    public void onConnectFail(){
        Log.i(TAG, "Tapjoy connect call failed");
    }

    /**
     * The user id travels in the connect flags, and the SDK key comes from the app's string
     * resources through mContext, so this needs the instance built by InitTapjoy.
     */
    private void connectToTapjoy(String UserId){
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
        connectFlags.put("TJC_OPTION_USER_ID", UserId);

        String tapjoyKey = mContext.getString(R.string.TapjoySDKKey);
        Tapjoy.connect(mContext, tapjoyKey, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                TapjoyOfferwall.this.onConnectSuccess();
            }

            @Override
            public void onConnectFailure() {
                TapjoyOfferwall.this.onConnectFail();
            }
        });
    }

    /**
     * Holds at most one placement at a time; a request for another name replaces it, so the
     * availability of a previously requested placement is lost.
     */
    private TJPlacement offerwallPlacement;

    /**
     * Drops the cached placement when its name differs, then creates one only if none is cached,
     * so repeated calls with the same name reuse one TJPlacement and keep its loaded content.
     */
    private void CreatePlacement(String placementName){
        if(offerwallPlacement != null && !offerwallPlacement.getName().equals(placementName)){
            offerwallPlacement = null;
        }
        if(offerwallPlacement == null) {
            Tapjoy.setActivity(mActivity);
            offerwallPlacement = Tapjoy.getPlacement(placementName, this);
        }
    }

    /**
     * Sets the activity again before showing, because the SDK presents content over it and it may
     * have changed since connecting.
     */
    private void showPlacement(String placementName){
        Tapjoy.setActivity(mActivity);
        CreatePlacement(placementName);
        offerwallPlacement.showContent();
    }

    private void requestContent(String placementName){
        CreatePlacement(placementName);
        offerwallPlacement.requestContent();
    }

    /**
     * Goes through CreatePlacement like the other calls, but the dismissal itself is the static
     * TJPlacement.dismissContent, which does not take the cached placement.
     */
    private void dismissContent(String placementName){
        CreatePlacement(placementName);
        TJPlacement.dismissContent();
    }

    /**
     * Never creates a placement: unless the cached one has this exact name, the answer is false
     * even if the SDK has content for it.
     */
    private boolean isContentAvailable(String placementName){
        if(offerwallPlacement != null && offerwallPlacement.getName().equals(placementName)){
            return offerwallPlacement.isContentAvailable();
        }
        return false;
    }

    //Pass-Through
    public static boolean IsConnected() {
        return Tapjoy.isConnected();
    }

    /**
     * Safe to call repeatedly; only the first call builds Instance, and each call reapplies the
     * debug flag.
     */
    public static void InitTapjoy(boolean debugEnabled) {
        if(Instance == null){
            Instance = new TapjoyOfferwall(WozContextHelper.INSTANCE.getApplicationContext(), WozContextHelper.getMainActivity());
        }
        TapjoyOfferwall.Instance.initTapjoy(debugEnabled);
    }

    /**
     * These static methods are no-ops until InitTapjoy has created Instance.
     */
    public static void ConnectToTapjoy(String UserId){
        if(TapjoyOfferwall.Instance != null) {
            TapjoyOfferwall.Instance.connectToTapjoy(UserId);
        }
    }

    public static void RequestContent(String placementName){
        if(TapjoyOfferwall.Instance != null){
            TapjoyOfferwall.Instance.requestContent(placementName);
        }
    }

    public static void ShowPlacement(String placementName){
        if(TapjoyOfferwall.Instance != null) {
            TapjoyOfferwall.Instance.showPlacement(placementName);
        }
    }

    public static void DismissContent(String placementName){
        if(TapjoyOfferwall.Instance != null) {
            TapjoyOfferwall.Instance.dismissContent(placementName);
        }
    }

    public static boolean IsContentAvailable(String placementName){
        if(TapjoyOfferwall.Instance != null) {
            return TapjoyOfferwall.Instance.isContentAvailable(placementName);
        }
        return false;
    }

    public static void SetSubjectToGDPR(boolean subjectToGDPR) {
        Tapjoy.getPrivacyPolicy().setSubjectToGDPR(subjectToGDPR);
    }

    public static void SetUserConsent(boolean hasUserConsent) {
        // The SDK takes consent as a string, so true becomes "1" and false becomes "0".
        Tapjoy.getPrivacyPolicy().setUserConsent(hasUserConsent ? "1" : "0");
    }

    public static void SetBelowConsentAge(boolean belowConsentAge) {
        Tapjoy.getPrivacyPolicy().setBelowConsentAge(belowConsentAge);
    }

    public static void SetUSPrivacy(String usPrivacyString) {
        Tapjoy.getPrivacyPolicy().setUSPrivacy(usPrivacyString);
    }

    //TJPlacement callbacks
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        TapjoyLog.i(TAG, "onRequestSuccess for placement " + placement.getName());
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        TapjoyLog.i(TAG, "onRequestFailure for placement " + placement.getName());
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
    }

    @Override
    public void onContentShow(final TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentShow for placement " + placement.getName());
        nativeOnTapjoyPlacementShown(placement.getName());
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentDismiss for placement " + placement.getName());
        nativeOnTapjoyPlacementDismissed(placement.getName());
        nativeOnTapjoyConnect();
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
    }

    @Override
    public void onClick(TJPlacement placement) {
        TapjoyLog.i(TAG, "onClick for placement " + placement.getName());
    }

    /**
     * Implemented in the game's native library; each is called from the SDK callback that reports
     * the matching event.
     */
    private static native void nativeOnTapjoyConnect();
    private static native void nativeOnTapjoyPlacementShown(String placementName);
    private static native void nativeOnTapjoyPlacementDismissed(String placementName);
}
