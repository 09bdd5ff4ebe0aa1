/*
 * Maps fixed resource names to Android resource ids at run time, grouped by resource type in
 * nested interfaces, so callers write AdResource.drawable.btn_close_on.id(context). Each
 * AdResourceId resolves its name through Resources.getIdentifier against the host app's package
 * and caches the result. The string and color groups hold literal values that need no lookup.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Compile-time time resources for the ad framework.
 *
 */
interface AdResource {
    /**
     * Identifies a resource in Android.
     *
     */
    static class AdResourceId {
        private static final String LOG_TAG = "AdResourceId";

        /**
         * Zero means not yet resolved. getIdentifier also returns 0 when no resource matches, so a
         * missing resource is looked up and logged again on every call.
         */
        private int mId = 0;
        private final String mName, mDefType;

        /**
         * Private, so only the groups declared inside AdResource create handles.
         */
        private AdResourceId(String name, String defType) {
            mName = name;
            mDefType = defType;
        }

        /**
         * Searches the calling app's package, so the app must ship a resource with this name and
         * type. For layout.timer the lookup is getIdentifier("timer", "layout", packageName).
         */
        public int id(Context context) {
            if (mId == 0) {
                mId = context.getResources().getIdentifier(mName, mDefType, context.getPackageName());
            }

            if (mId == 0) {
                AdLog.d(LOG_TAG, "Unable to find resource: " + mDefType + "/" + mName);
            }

            return mId;
        }
    }

    /**
     * Android drawable resources.
     *
     */
    public interface drawable {
        /**
         * Interface fields are implicitly public static final, so each handle is one shared
         * instance and its cached id lasts as long as the class stays loaded.
         */
        String DRAWABLE = "drawable";
        AdResourceId btn_close_on = new AdResourceId("btn_close_on", DRAWABLE);
        AdResourceId btn_close_off = new AdResourceId("btn_close_off", DRAWABLE);
        AdResourceId timer_circle = new AdResourceId("timer_circle", DRAWABLE);
    }

    /**
     * Android animation resources.
     *
     */
    public interface anim {
        String ANIM = "anim";
        AdResourceId timer_rotate = new AdResourceId("timer_rotate", ANIM);
        AdResourceId fade_in = new AdResourceId("fade_in", ANIM);
        AdResourceId fade_out = new AdResourceId("fade_out", ANIM);
    }

    /**
     * Android id resources.
     *
     */
    public interface id {
        String ID = "id";
        AdResourceId powerBar = new AdResourceId("powerBar", ID);
        AdResourceId timerAnimationLayout = new AdResourceId("timerAnimationLayout", ID);
        AdResourceId timerAnimationView = new AdResourceId("timerAnimationView", ID);
        AdResourceId timerLabel = new AdResourceId("timerLabel", ID);
        AdResourceId timerLabelLayout = new AdResourceId("timerLabelLayout", ID);
        AdResourceId redirectButton = new AdResourceId("redirectButton", ID);
    }

    /**
     * Android layout resources.
     *
     */
    public interface layout {
        String LAYOUT = "layout";
        AdResourceId power_bar = new AdResourceId("power_bar", LAYOUT);
        AdResourceId timer = new AdResourceId("timer", LAYOUT);
        AdResourceId redirect = new AdResourceId("redirect", LAYOUT);
    }

    /**
     * Android raw resources.
     *
     */
    public interface raw {
        String RAW = "raw";
        AdResourceId default_settings = new AdResourceId("default_settings", RAW);
        AdResourceId w2e_congrats = new AdResourceId("w2e_congrats", RAW);
        AdResourceId w2e_congrats_default = new AdResourceId("w2e_congrats_default", RAW);
        AdResourceId format = new AdResourceId("format", RAW);
        AdResourceId zmraid = new AdResourceId("zmraid", RAW);
        AdResourceId mraid_ext = new AdResourceId("mraid_ext", RAW);
        AdResourceId mraid_internal = new AdResourceId("mraid_internal", RAW);
    }

    /**
     * Android string resources.
     *
     */
    public interface string {
        /**
         * Plain text constants rather than resource handles, so they are used as written and never
         * looked up through Android resources.
         */
        String default_w2e_confirm_dismiss_message = "Are you sure you want to exit? You won't get the reward.";
        String default_w2e_confirm_dismiss_stop_button = "Yes";
        String default_w2e_confirm_dismiss_resume_button = "No";
        String default_click_through_message = "Visit Site";
        String interstitial_loading_message = "Loading...";
    }

    /**
     * Android color resources.
     *
     */
    public interface color {
        /**
         * A packed ARGB int with full alpha, usable directly as a color value rather than as a
         * resource id.
         */
        int navy_blue = 0xFF264681;
    }
}
