// Stand-in for the Helpshift SDK X entry point (com.helpshift.Helpshift); not the vendor's code.
// No support service is contacted and no screen is shown: every call is recorded in
// HelpshiftStandIn for tests to read, and events go to the registered listener on the main looper.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Helpshift {

    private static final String TAG = "Helpshift";

    static final String EVENT_SESSION_STARTED = "helpshiftSessionStarted";
    static final String EVENT_SESSION_ENDED = "helpshiftSessionEnded";
    static final String EVENT_UNREAD_COUNT = "receivedUnreadMessageCount";

    private Helpshift() {
    }

    public static void install(Application application, String platformId, String domain,
                               Map<String, Object> config) {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.installed = true;
            HelpshiftStandIn.platformId = platformId;
            HelpshiftStandIn.domain = domain;
            HelpshiftStandIn.installConfig = config == null ? null : new HashMap<>(config);
        }
        Log.d(TAG, "install (stand-in) domain=" + domain + " platformId=" + platformId);
    }

    public static void clearAnonymousUserOnLogin(boolean clear) {
        HelpshiftStandIn.clearAnonymousUserOnLogin = clear;
    }

    public static void leaveBreadCrumb(String breadCrumb) {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.breadCrumbs.add(breadCrumb);
        }
    }

    public static void clearBreadCrumbs() {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.breadCrumbs.clear();
        }
    }

    public static void login(Map<String, Object> userData) {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.loginData = userData == null ? null : new HashMap<>(userData);
        }
    }

    public static void logout() {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.loginData = null;
            HelpshiftStandIn.logoutCount++;
        }
    }

    public static void setLanguage(String locale) {
        HelpshiftStandIn.language = locale;
    }

    public static void registerPushToken(String token) {
        HelpshiftStandIn.pushToken = token;
    }

    public static void handlePush(Map<String, String> data) {
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.handledPushes.add(data == null ? null : new HashMap<>(data));
        }
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        HelpshiftStandIn.listener = listener;
    }

    /**
     * Delivers receivedUnreadMessageCount with the count a test set (0 by default); "fromCache" is
     * true when no server fetch was asked for.
     */
    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        Map<String, Object> data = new HashMap<>();
        data.put("count", HelpshiftStandIn.unreadCount);
        data.put("fromCache", !shouldFetchFromServer);
        emit(EVENT_UNREAD_COUNT, data);
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        show(activity, "conversation", null, config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show(activity, "faqs", null, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId,
                                      Map<String, Object> config) {
        show(activity, "faqSection", sectionPublishId, config);
    }

    public static void showSingleFAQ(Activity activity, String questionPublishId,
                                     Map<String, Object> config) {
        show(activity, "singleFaq", questionPublishId, config);
    }

    /** Records the screen asked for and, if no support session is open, starts one. */
    private static void show(Activity activity, String screen, String publishId,
                             Map<String, Object> config) {
        boolean startSession;
        synchronized (HelpshiftStandIn.LOCK) {
            HelpshiftStandIn.shownActivity = activity;
            HelpshiftStandIn.shownScreen = screen;
            HelpshiftStandIn.shownPublishId = publishId;
            HelpshiftStandIn.shownConfig = config == null ? null : new HashMap<>(config);
            HelpshiftStandIn.showCount++;
            // A session opened here stays open until HelpshiftStandIn.closeSession, unlike the
            // SDK, where the user leaving the support screens ends it and sends
            // helpshiftSessionEnded.
            startSession = !HelpshiftStandIn.sessionActive;
            HelpshiftStandIn.sessionActive = true;
        }
        Log.d(TAG, "show " + screen + " (stand-in, nothing is displayed)");
        if (startSession) {
            emit(EVENT_SESSION_STARTED, new HashMap<String, Object>());
        }
    }

    static void emit(final String eventName, final Map<String, Object> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HelpshiftEventsListener l = HelpshiftStandIn.listener;
                if (l != null) {
                    l.onEventOccurred(eventName, data);
                }
            }
        });
    }

    static void emitAuthenticationFailure(final HelpshiftAuthenticationFailureReason reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HelpshiftEventsListener l = HelpshiftStandIn.listener;
                if (l != null) {
                    l.onUserAuthenticationFailure(reason);
                }
            }
        });
    }
}
