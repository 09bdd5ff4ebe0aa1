// Test controls and recorded state for the Helpshift SDK stand-in; not the vendor's code and not
// part of its API. Getters return what the code passed to com.helpshift.Helpshift; events reach
// the registered listener on the main looper, so idle it before checking their effects.
package com.helpshift;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HelpshiftStandIn {

    static final Object LOCK = new Object();

    static boolean installed;
    static String platformId;
    static String domain;
    static Map<String, Object> installConfig;
    static volatile boolean clearAnonymousUserOnLogin;
    static final List<String> breadCrumbs = new ArrayList<>();
    static Map<String, Object> loginData;
    static int logoutCount;
    static volatile String language;
    static volatile String pushToken;
    static final List<Map<String, String>> handledPushes = new ArrayList<>();
    static volatile HelpshiftEventsListener listener;
    static volatile int unreadCount;
    static Activity shownActivity;
    static String shownScreen;
    static String shownPublishId;
    static Map<String, Object> shownConfig;
    static int showCount;
    static boolean sessionActive;

    private HelpshiftStandIn() {
    }

    // Controls

    /** The count requestUnreadMessageCount delivers from now on. */
    public static void setUnreadCount(int count) {
        unreadCount = count;
    }

    /** Delivers any event to the registered listener, e.g. "messageAdd" with its data. */
    public static void fireEvent(String eventName, Map<String, Object> data) {
        Helpshift.emit(eventName, data == null ? new HashMap<String, Object>() : new HashMap<>(data));
    }

    /** Delivers onUserAuthenticationFailure to the registered listener. */
    public static void fireAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {
        Helpshift.emitAuthenticationFailure(reason);
    }

    /** Closes the support screen: if a session is open, delivers helpshiftSessionEnded. */
    public static void closeSession() {
        boolean wasActive;
        synchronized (LOCK) {
            wasActive = sessionActive;
            sessionActive = false;
        }
        if (wasActive) {
            Helpshift.emit(Helpshift.EVENT_SESSION_ENDED, new HashMap<String, Object>());
        }
    }

    /** Forgets everything recorded and every control set. */
    public static void reset() {
        synchronized (LOCK) {
            installed = false;
            platformId = null;
            domain = null;
            installConfig = null;
            clearAnonymousUserOnLogin = false;
            breadCrumbs.clear();
            loginData = null;
            logoutCount = 0;
            language = null;
            pushToken = null;
            handledPushes.clear();
            listener = null;
            unreadCount = 0;
            shownActivity = null;
            shownScreen = null;
            shownPublishId = null;
            shownConfig = null;
            showCount = 0;
            sessionActive = false;
        }
    }

    // Recorded state

    public static boolean isInstalled() {
        synchronized (LOCK) {
            return installed;
        }
    }

    public static String getPlatformId() {
        synchronized (LOCK) {
            return platformId;
        }
    }

    public static String getDomain() {
        synchronized (LOCK) {
            return domain;
        }
    }

    /** A copy of the config given to install, or null. */
    public static Map<String, Object> getInstallConfig() {
        synchronized (LOCK) {
            return installConfig == null ? null : new HashMap<>(installConfig);
        }
    }

    public static boolean isClearAnonymousUserOnLogin() {
        return clearAnonymousUserOnLogin;
    }

    public static List<String> getBreadCrumbs() {
        synchronized (LOCK) {
            return new ArrayList<>(breadCrumbs);
        }
    }

    /** The map given to the last login, or null if none or logged out since. */
    public static Map<String, Object> getLoginData() {
        synchronized (LOCK) {
            return loginData == null ? null : new HashMap<>(loginData);
        }
    }

    public static int getLogoutCount() {
        synchronized (LOCK) {
            return logoutCount;
        }
    }

    public static String getLanguage() {
        return language;
    }

    public static String getPushToken() {
        return pushToken;
    }

    public static List<Map<String, String>> getHandledPushes() {
        synchronized (LOCK) {
            return new ArrayList<>(handledPushes);
        }
    }

    /** "conversation", "faqs", "faqSection" or "singleFaq" for the last screen asked for, or null. */
    public static String getShownScreen() {
        synchronized (LOCK) {
            return shownScreen;
        }
    }

    /** The section or question publish id of the last screen asked for, or null. */
    public static String getShownPublishId() {
        synchronized (LOCK) {
            return shownPublishId;
        }
    }

    public static Map<String, Object> getShownConfig() {
        synchronized (LOCK) {
            return shownConfig == null ? null : new HashMap<>(shownConfig);
        }
    }

    public static Activity getShownActivity() {
        synchronized (LOCK) {
            return shownActivity;
        }
    }

    public static int getShowCount() {
        synchronized (LOCK) {
            return showCount;
        }
    }
}
