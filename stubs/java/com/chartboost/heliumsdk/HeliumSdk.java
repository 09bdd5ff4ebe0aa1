// Stand-in for the Chartboost Mediation (Helium) SDK entry point, which is not served; not the
// vendor's code. start reaches no server and succeeds; no ad ever fills unless a test said so
// (HeliumStandIn.setFill). Callbacks arrive on the main looper.
package com.chartboost.heliumsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.ad.ChartboostMediationAdLoadRequest;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadListener;

public final class HeliumSdk {

    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    static volatile boolean testMode;
    static volatile boolean debugMode;
    static volatile boolean subjectToGDPR;
    static volatile boolean userHasGivenConsent;
    static volatile boolean ccpaConsent;

    private HeliumSdk() {
    }

    public static void start(Context context, String appId, String appSignature, Object options,
                             final HeliumSdkListener listener) {
        // Reports success on the main looper without reaching any server, and ignores the context,
        // app id, signature and options; the real SDK initialises over the network and can pass an
        // error here.
        new Handler(Looper.getMainLooper()).post(() -> listener.didInitialize(null));
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    public static void setSubjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public static void setUserHasGivenConsent(boolean value) {
        userHasGivenConsent = value;
    }

    public static void setCCPAConsent(boolean value) {
        ccpaConsent = value;
    }

    public static String getVersion() {
        return "4.0.0-stand-in";
    }

    public static void loadFullscreenAdFromJava(Context context, ChartboostMediationAdLoadRequest request,
                                                ChartboostMediationFullscreenAdListener listener,
                                                ChartboostMediationFullscreenAdLoadListener loadListener) {
        // Whether an ad loads comes only from the fill flag set through HeliumStandIn, and the
        // context is ignored.
        ChartboostMediationFullscreenAd.standInLoad(request, listener, HeliumStandIn.hasFill(), loadListener);
    }
}
