/*
 * Stand-in for the game's native library (libMyGame.so), which is not held in this repository.
 * build/android.sh compiles this file with gcc into target/native/libMyGame.so at build time, so
 * that System.loadLibrary("MyGame") succeeds on the JVM. It is not the game's code: every
 * function below only logs its name and arguments through android.util.Log.i (tag "NativeGame")
 * and returns a plain value (nothing, -1, false, a new empty string or a fixed int array).
 *
 * It implements every native method declared by these classes (the JNI symbol of each is
 * Java_<package with '_'>_<Class>_<method>):
 *   com.meldelix.helper.WozNativeHelper          (static, @JvmStatic on a Kotlin object)
 *   com.meldelix.payments.GooglePlayBilling      (static)
 *   com.meldelix.payments.iap.AmazonIapAdapter   (static)
 *   com.meldelix.authentication.FacebookService  (static)
 *   org.cocos2dx.lib.Cocos2dxGameFragment        (instance method)
 *   org.cocos2dx.lib.DeviceBenchmark             (instance method of a Kotlin object, no @JvmStatic)
 *   com.meldelix.sdk.cxx.CXXContext              (static)
 *   com.meldelix.sdk.economy.core.Events         (instance method of an enum constant)
 *   com.meldelix.authentication.CaptchaViewControllerBridge (static)
 *   com.meldelix.ads.HeliumAdsManager            (static)
 *   com.meldelix.core.*, com.meldelix.lh.*, com.meldelix.game.* (the older app's bridges, static
 *   and instance; the listener nested in AnonymousAuth is AnonymousAuth$AnonymousAuthJNIListener)
 *   com.meldelix.sdk.push.PushNotificationManager (static), sdk.push.jni.PushJNIResponseListener
 *   (instance)
 * Natives of other (older) classes are not here yet. To add one: define a short class macro
 * below (package and class joined with '_', '$' written as _00024, '_' in names as _1), then
 * write one STATIC or METHOD line whose SAY types string lists the Java arguments in order.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- message building and logging ---- */

typedef struct { char *p; size_t len, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = (b->len + n + 1) * 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = '\0';
}

static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }

static void putf(Buf *b, const char *fmt, ...) {
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) put(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

static void put_jstring(JNIEnv *env, Buf *b, jstring s) {
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    puts_(b, utf ? utf : "null");
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
}

/* An object is shown by its class name, as Class.getName() gives it. */
static void put_class_name(JNIEnv *env, Buf *b, jobject o) {
    if (!o) { puts_(b, "null"); return; }
    jclass cls = (*env)->GetObjectClass(env, o);
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_name = (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");
    jstring name = (jstring)(*env)->CallObjectMethod(env, cls, get_name);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); name = NULL; }
    put_jstring(env, b, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, class_class);
    (*env)->DeleteLocalRef(env, cls);
}

/* The Java method name is the part of the JNI symbol after the last separating '_'
 * (a '_' followed by 0-3 is an escape); "_1" is turned back into '_'. */
static void put_method_name(Buf *b, const char *jni) {
    const char *start = jni;
    for (const char *c = jni; *c; c++)
        if (c[0] == '_' && (c[1] < '0' || c[1] > '3')) start = c + 1;
    for (const char *c = start; *c; c++) {
        if (c[0] == '_' && c[1] == '1') { put(b, "_", 1); c++; }
        else put(b, c, 1);
    }
}

/* android.util.Log.i(tag, msg) over JNI. If android.util.Log is missing or throws (a plain JVM
 * without Robolectric), the exception is cleared and the line goes to stderr instead. */
static void log_info(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I")
                      : NULL;
    if (i) {
        jstring tag = (*env)->NewStringUTF(env, "NativeGame");
        jstring text = (*env)->NewStringUTF(env, msg);
        if (tag && text) (*env)->CallStaticIntMethod(env, log, i, tag, text);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, tag);
    }
    if (log) (*env)->DeleteLocalRef(env, log);
    if (!i || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "I/NativeGame: %s\n", msg);
    }
}

/*
 * Logs "method(arg1, arg2, ...)". types has one letter per argument:
 *   s jstring, i jint, j jlong, z jboolean, f jfloat/jdouble, o jobject, a any Java array.
 * Strings are shown as their text, booleans as true/false, arrays by length, objects by class name.
 */
static void say(JNIEnv *env, const char *jni_name, const char *types, ...) {
    Buf b = { NULL, 0, 0 };
    va_list ap;
    put_method_name(&b, jni_name);
    puts_(&b, "(");
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) puts_(&b, ", ");
        switch (*t) {
        case 's': put_jstring(env, &b, va_arg(ap, jstring)); break;
        case 'i': putf(&b, "%d", (int)va_arg(ap, jint)); break;
        case 'j': putf(&b, "%lld", (long long)va_arg(ap, jlong)); break;
        case 'z': puts_(&b, va_arg(ap, int) ? "true" : "false"); break;
        case 'f': putf(&b, "%g", va_arg(ap, double)); break;
        case 'o': put_class_name(env, &b, va_arg(ap, jobject)); break;
        case 'a': {
            jarray a = va_arg(ap, jarray);
            if (a) putf(&b, "array[%d]", (int)(*env)->GetArrayLength(env, a));
            else puts_(&b, "null");
            break;
        }
        default: puts_(&b, "?"); break;
        }
    }
    va_end(ap);
    puts_(&b, ")");
    if (b.p) log_info(env, b.p);
    free(b.p);
}

/* ---- declaration helpers ---- */

#define JNI_NAME_(cls, name) Java_##cls##_##name
#define JNI_NAME(cls, name) JNI_NAME_(cls, name)
/* A static native method (second JNI argument is the class) and an instance one (the object). */
#define STATIC(cls, ret, name, ...) \
    JNIEXPORT ret JNICALL JNI_NAME(cls, name)(JNIEnv *env, jclass self, ##__VA_ARGS__)
#define METHOD(cls, ret, name, ...) \
    JNIEXPORT ret JNICALL JNI_NAME(cls, name)(JNIEnv *env, jobject self, ##__VA_ARGS__)
/* Logs the current function's Java name and its arguments (see say() for the types string). */
#define SAY(types, ...) say(env, __func__, types, ##__VA_ARGS__)
#define EMPTY_STRING ((*env)->NewStringUTF(env, ""))

#define WOZ         com_meldelix_helper_WozNativeHelper
#define BILLING     com_meldelix_payments_GooglePlayBilling
#define AMAZON      com_meldelix_payments_iap_AmazonIapAdapter
#define FACEBOOK    com_meldelix_authentication_FacebookService
#define GAME_FRAG   org_cocos2dx_lib_Cocos2dxGameFragment
#define BENCHMARK   org_cocos2dx_lib_DeviceBenchmark
#define CXX_CONTEXT com_meldelix_sdk_cxx_CXXContext
#define ECONOMY_EVENTS com_meldelix_sdk_economy_core_Events
#define CORE_ACTIVITY com_meldelix_core_activity_MeldelixCoreActivity
#define LIFECYCLE   com_meldelix_core_lifecycle_LifeCycleActivity
#define ANON_JNI    com_meldelix_core_anon_AnonymousAuth_00024AnonymousAuthJNIListener
#define ZNET_CLIENT com_meldelix_core_net_jni_ZNetClient
#define ZNET_LISTENER com_meldelix_core_net_jni_ZNetResponseListener
#define LH_NETWORK  com_meldelix_lh_NetworkManager
#define LH_UTILS    com_meldelix_lh_Utils
#define LH_MESSAGE_BOX com_meldelix_lh_MessageBox
#define TAPJOY      com_meldelix_game_TapjoyOfferwall
#define GAME_TRACKER com_meldelix_game_InstallTrackerManager
#define GAME_DIALOGS com_meldelix_game_SimpleDialogManager
#define FB_CHANNEL  com_meldelix_game_FacebookChannel
#define CAPTCHA     com_meldelix_authentication_CaptchaViewControllerBridge
#define HELIUM      com_meldelix_ads_HeliumAdsManager
#define PUSH_MANAGER com_meldelix_sdk_push_PushNotificationManager
#define PUSH_JNI    com_meldelix_sdk_push_jni_PushJNIResponseListener

/* ---- com.meldelix.helper.WozNativeHelper (63, all static) ---- */

STATIC(WOZ, void, nativeRequestStore, jstring host, jstring path, jstring query)
    { SAY("sss", host, path, query); }
STATIC(WOZ, jstring, nativeGetZid) { SAY(""); return EMPTY_STRING; }
STATIC(WOZ, jstring, nativeGetDid) { SAY(""); return EMPTY_STRING; }
STATIC(WOZ, void, nativeLogInfo, jstring tag, jstring message) { SAY("ss", tag, message); }
STATIC(WOZ, void, nativeLogWarning, jstring tag, jstring message) { SAY("ss", tag, message); }
STATIC(WOZ, void, nativeLogError, jstring tag, jstring message) { SAY("ss", tag, message); }
STATIC(WOZ, void, nativeCounterStats, jstring counter, jint value, jstring kingdom, jstring phylum,
       jstring clazz, jstring family, jstring genus, jstring attribute)
    { SAY("sissssss", counter, value, kingdom, phylum, clazz, family, genus, attribute); }
STATIC(WOZ, void, nativeDeepLink, jstring link) { SAY("s", link); }
STATIC(WOZ, void, nativeIncentivizedLink, jstring incentive) { SAY("s", incentive); }
STATIC(WOZ, void, nativeRedirectRequest, jstring redirect) { SAY("s", redirect); }
STATIC(WOZ, void, nativePushNotificationReceived, jstring pushNotification) { SAY("s", pushNotification); }
STATIC(WOZ, void, nativePushTokenFailure, jstring error) { SAY("s", error); }
STATIC(WOZ, void, nativePushTokenReceived, jstring pushToken) { SAY("s", pushToken); }
STATIC(WOZ, void, nativeCampaignDataReceived, jstring campaign) { SAY("s", campaign); }
STATIC(WOZ, void, nativeAssociateStats, jstring attribute, jstring value, jstring kingdom,
       jstring phylum, jstring clazz, jstring family, jstring genus, jint value2, jint value3)
    { SAY("sssssssii", attribute, value, kingdom, phylum, clazz, family, genus, value2, value3); }
STATIC(WOZ, void, nativeMilestoneStats, jstring milestone, jstring value) { SAY("ss", milestone, value); }
STATIC(WOZ, void, nativeSetProxyInfo, jstring proxy) { SAY("s", proxy); }
STATIC(WOZ, jint, nativeGetDeviceTypeID) { SAY(""); return -1; }
STATIC(WOZ, jstring, getRuntimeVersion) { SAY(""); return EMPTY_STRING; }
STATIC(WOZ, void, nativeOnInitialized, jboolean success) { SAY("z", success); }
STATIC(WOZ, void, nativeOnPatchingComplete) { SAY(""); }
STATIC(WOZ, void, nativeOnPatchingCancelled) { SAY(""); }
STATIC(WOZ, void, nativeOnPatchingProgress, jint processedFiles, jint totalFiles)
    { SAY("ii", processedFiles, totalFiles); }
STATIC(WOZ, void, nativeOnPatchingError, jint code, jstring message) { SAY("is", code, message); }
STATIC(WOZ, void, nativeApplicationDidReceiveLowMemoryWarning) { SAY(""); }
STATIC(WOZ, void, nativeOnFBAccessTokenChanged) { SAY(""); }
STATIC(WOZ, void, nativeForceEndPurchase, jboolean success) { SAY("z", success); }
STATIC(WOZ, void, nativeOnFBConnectionLoginSuccess) { SAY(""); }
STATIC(WOZ, void, nativeOnFBConnectionLoginCancel) { SAY(""); }
STATIC(WOZ, void, nativeOnFBConnectionLoginError, jstring message) { SAY("s", message); }
STATIC(WOZ, void, nativeOnFBConnectionRequestSuccess, jint requestsSent) { SAY("i", requestsSent); }
STATIC(WOZ, void, nativeOnFBConnectionRequestCancel) { SAY(""); }
STATIC(WOZ, void, nativeOnFBConnectionRequestError, jstring message) { SAY("s", message); }
STATIC(WOZ, void, nativeSetApkPath, jstring apkPath) { SAY("s", apkPath); }
STATIC(WOZ, jboolean, nativeIsAppsFlyerEnabled) { SAY(""); return JNI_FALSE; }
STATIC(WOZ, void, nativeRequestPermissionsResult, jint permission, jboolean granted)
    { SAY("iz", permission, granted); }
STATIC(WOZ, void, nativeOnAdReady, jstring placementId) { SAY("s", placementId); }
STATIC(WOZ, void, nativeOnAdRewarded, jstring placementId) { SAY("s", placementId); }
STATIC(WOZ, void, nativeOnAdClosed, jstring placementId) { SAY("s", placementId); }
STATIC(WOZ, void, nativeOnAdShown, jstring placementId) { SAY("s", placementId); }
STATIC(WOZ, void, nativeOnConnectionChanged, jboolean isConnected) { SAY("z", isConnected); }
STATIC(WOZ, void, nativeSetContext, jobject activity) { SAY("o", activity); }
STATIC(WOZ, void, nativeOnMessageBoxDismissed, jint buttonIndex) { SAY("i", buttonIndex); }
STATIC(WOZ, void, onNotifsFetched, jstring json) { SAY("s", json); }
STATIC(WOZ, void, nativeNotificationOpened, jboolean isLocal, jstring notifId, jstring genusData)
    { SAY("zss", isLocal, notifId, genusData); }
STATIC(WOZ, void, nativeMessageClick, jstring channel, jstring kingdom, jstring family,
       jstring clickType, jint value)
    { SAY("ssssi", channel, kingdom, family, clickType, value); }
STATIC(WOZ, void, newConversationStarted, jstring newConversationMessage)
    { SAY("s", newConversationMessage); }
STATIC(WOZ, void, userRepliedToConversation, jstring newMessage) { SAY("s", newMessage); }
STATIC(WOZ, void, conversationResolved) { SAY(""); }
STATIC(WOZ, void, conversationRejected) { SAY(""); }
STATIC(WOZ, void, conversationEnded) { SAY(""); }
STATIC(WOZ, void, conversationReopened) { SAY(""); }
STATIC(WOZ, void, didReceiveNotification, jint newMessageCount) { SAY("i", newMessageCount); }
STATIC(WOZ, void, didReceiveNotificationCount, jint result) { SAY("i", result); }
STATIC(WOZ, void, showNextNativeDialog) { SAY(""); }
STATIC(WOZ, void, alertToRateAppAction, jint result) { SAY("i", result); }
STATIC(WOZ, void, chatScreenVisibilityChanged, jboolean isVisible) { SAY("z", isVisible); }
STATIC(WOZ, void, helpshiftSessionBegan) { SAY(""); }
STATIC(WOZ, void, helpshiftSessionEnded) { SAY(""); }
STATIC(WOZ, void, displayAttachmentFile, jstring filePath) { SAY("s", filePath); }
STATIC(WOZ, void, authenticationFailed, jint reason) { SAY("i", reason); }
STATIC(WOZ, void, userCompletedCustomerSatisfactionSurvey, jint rating, jstring feedback)
    { SAY("is", rating, feedback); }
STATIC(WOZ, void, existingConversationStatusChanged, jstring issueId, jstring issuePublishId, jboolean isOpen)
    { SAY("ssz", issueId, issuePublishId, isOpen); }

/* ---- com.meldelix.payments.GooglePlayBilling (12, static) ---- */

STATIC(BILLING, void, nativeOnAcknowledgePurchaseResponse, jlong callbackPtr, jobject billingResult)
    { SAY("jo", callbackPtr, billingResult); }
STATIC(BILLING, void, nativeOnBillingServiceDisconnected, jlong callbackPtr) { SAY("j", callbackPtr); }
STATIC(BILLING, void, nativeOnBillingSetupFinished, jlong callbackPtr, jobject billingResult)
    { SAY("jo", callbackPtr, billingResult); }
STATIC(BILLING, void, nativeOnConsumeResponse, jlong callbackPtr, jobject billingResult,
       jstring purchaseToken) { SAY("jos", callbackPtr, billingResult, purchaseToken); }
STATIC(BILLING, void, nativeOnInvalidSku, jlong callbackPtr, jstring sku) { SAY("js", callbackPtr, sku); }
STATIC(BILLING, void, nativeOnLaunchBillingFlowResult, jlong callbackPtr, jobject billingResult)
    { SAY("jo", callbackPtr, billingResult); }
STATIC(BILLING, void, nativeOnLogBillingFailureResult, jlong callbackPtr, jobject billingResult)
    { SAY("jo", callbackPtr, billingResult); }
STATIC(BILLING, void, nativeOnPurchasesUpdatedFailedValidation, jlong callbackPtr, jobject billingResult,
       jobject invalidPurchases) { SAY("joo", callbackPtr, billingResult, invalidPurchases); }
STATIC(BILLING, void, nativeOnPurchasesUpdatedPassedValidation, jlong callbackPtr, jobject billingResult,
       jobject validPurchases) { SAY("joo", callbackPtr, billingResult, validPurchases); }
STATIC(BILLING, void, nativeOnQueryPurchasesResult, jlong callbackPtr, jobject purchasesResult)
    { SAY("jo", callbackPtr, purchasesResult); }
STATIC(BILLING, void, nativeOnSkuDetailsResponse, jlong callbackPtr, jobject billingResult,
       jobject productDetailsList) { SAY("joo", callbackPtr, billingResult, productDetailsList); }
STATIC(BILLING, void, nativeOnSubscriptionsSupportedResult, jlong callbackPtr, jobject billingResult)
    { SAY("jo", callbackPtr, billingResult); }

/* ---- com.meldelix.payments.iap.AmazonIapAdapter (2, static) ---- */

STATIC(AMAZON, void, fetchProductsCallback, jstring obj) { SAY("s", obj); }
STATIC(AMAZON, void, purchaseCallback, jstring obj) { SAY("s", obj); }

/* ---- com.meldelix.authentication.FacebookService (3, static) ---- */

STATIC(FACEBOOK, void, nativeOnLoginCancel) { SAY(""); }
STATIC(FACEBOOK, void, nativeOnLoginError, jint error, jstring description) { SAY("is", error, description); }
STATIC(FACEBOOK, void, nativeOnLoginSuccess) { SAY(""); }

/* ---- org.cocos2dx.lib.Cocos2dxGameFragment (1, instance) ---- */

/* Red, green, blue, alpha, depth and stencil bits, then the multisampling count. */
METHOD(GAME_FRAG, jintArray, getGLContextAttrs) {
    static const jint attrs[7] = { 8, 8, 8, 8, 24, 8, 0 };
    SAY("");
    jintArray result = (*env)->NewIntArray(env, 7);
    if (result) (*env)->SetIntArrayRegion(env, result, 0, 7, attrs);
    return result;
}

/* ---- org.cocos2dx.lib.DeviceBenchmark (1, instance: Kotlin object member without @JvmStatic) ---- */

METHOD(BENCHMARK, void, logDeviceInfoStat, jint majorOSVersion, jstring phylum, jstring clazz,
       jstring family, jstring genus, jstring milestone)
    { SAY("isssss", majorOSVersion, phylum, clazz, family, genus, milestone); }

/* ---- com.meldelix.sdk.cxx.CXXContext (1, static) ---- */

STATIC(CXX_CONTEXT, void, nativeCreateCXXContext, jobject activity) { SAY("o", activity); }

/* ---- com.meldelix.sdk.economy.core.Events (1, instance: enum constant INSTANCE) ---- */

METHOD(ECONOMY_EVENTS, void, sendJNINotification, jint event, jint eventInfo) { SAY("ii", event, eventInfo); }

/* ---- com.meldelix.core: the older app's activity, anonymous login and ZNet bridges ---- */

STATIC(CORE_ACTIVITY, void, nativeSetContext, jobject activity) { SAY("o", activity); }
STATIC(LIFECYCLE, void, nativeSetContext, jobject context, jobject assetManager)
    { SAY("oo", context, assetManager); }
STATIC(LIFECYCLE, void, nativeSetApkPath, jstring apkPath) { SAY("s", apkPath); }
METHOD(ANON_JNI, void, notifyComplete, jlong responsePointer, jstring token, jstring error, jint errorCode)
    { SAY("jssi", responsePointer, token, error, errorCode); }
/* The queue is handed back unchanged. */
METHOD(ZNET_CLIENT, jobjectArray, notifyQueueIsReady, jlong ptr, jobjectArray list, jint count)
    { SAY("jai", ptr, list, count); return list; }
METHOD(ZNET_LISTENER, void, notifyComplete, jlong handle, jboolean isSuccess, jlong responseSize)
    { SAY("jzj", handle, isSuccess, responseSize); }

/* ---- com.meldelix.lh.NetworkManager (6, static): no curl, so no answer ---- */

STATIC(LH_NETWORK, void, nativeSetUseCurl, jboolean useCurl, jboolean asyncJToC, jboolean ignoreSocket)
    { SAY("zzz", useCurl, asyncJToC, ignoreSocket); }
STATIC(LH_NETWORK, jstring, nativeHttpCurlAnswer, jlong nativeRequestId)
    { SAY("j", nativeRequestId); return EMPTY_STRING; }
STATIC(LH_NETWORK, jlong, nativeHttpCurlRequest, jlong requestId, jboolean async, jstring url, jstring method,
       jstring data, jobjectArray headerList)
    { SAY("jzsssa", requestId, async, url, method, data, headerList); return -1; }
STATIC(LH_NETWORK, jbyteArray, nativeHttpCurlResponse, jlong nativeRequestId)
    { SAY("j", nativeRequestId); return (*env)->NewByteArray(env, 0); }
STATIC(LH_NETWORK, void, nativeSetProxyInfo, jstring proxyAddressAndPort) { SAY("s", proxyAddressAndPort); }
STATIC(LH_NETWORK, void, nativeOnHttpRequestComplete, jlong requestId, jint statusCode, jbyteArray responseBody)
    { SAY("jia", requestId, statusCode, responseBody); }

/* ---- com.meldelix.lh.Utils (6, static) ---- */

STATIC(LH_UTILS, void, nativeAssociateStats, jstring eventName, jstring variant, jstring lifecycle,
       jstring convertBundle, jstring convertKingdom, jstring product, jstring clazz, jint index, jint levelStart)
    { SAY("sssssssii", eventName, variant, lifecycle, convertBundle, convertKingdom, product, clazz, index, levelStart); }
STATIC(LH_UTILS, void, nativeCounterStats, jstring eventName, jint amount, jstring counterType,
       jstring gridCategoryDetail, jstring eventType, jstring kingdom, jstring transactionId, jstring transactionSignature)
    { SAY("sissssss", eventName, amount, counterType, gridCategoryDetail, eventType, kingdom, transactionId,
          transactionSignature); }
STATIC(LH_UTILS, void, nativeMessageClick, jstring category, jstring eventName, jstring notificationId,
       jstring id, jint giftAmt)
    { SAY("ssssi", category, eventName, notificationId, id, giftAmt); }
STATIC(LH_UTILS, void, nativeMilestoneStats, jstring milestoneId, jstring subgroup) { SAY("ss", milestoneId, subgroup); }
STATIC(LH_UTILS, void, nativeRequestPermissionsResult, jint permission, jboolean accepted)
    { SAY("iz", permission, accepted); }
STATIC(LH_UTILS, jint, nativeGetDeviceTypeID) { SAY(""); return -1; }
STATIC(LH_MESSAGE_BOX, void, nativeOnDismissed, jint code) { SAY("i", code); }

/* ---- com.meldelix.game: Tapjoy, attribution, dialogs and Facebook channel bridges ---- */

STATIC(TAPJOY, void, nativeOnTapjoyConnect) { SAY(""); }
STATIC(TAPJOY, void, nativeOnTapjoyPlacementShown, jstring placementName) { SAY("s", placementName); }
STATIC(TAPJOY, void, nativeOnTapjoyPlacementDismissed, jstring placementName) { SAY("s", placementName); }
STATIC(GAME_TRACKER, jboolean, nativeIsAppsFlyerEnabled) { SAY(""); return JNI_FALSE; }
STATIC(GAME_TRACKER, jstring, nativeGetDid) { SAY(""); return EMPTY_STRING; }
STATIC(GAME_TRACKER, jstring, nativeGetZid) { SAY(""); return EMPTY_STRING; }
STATIC(GAME_TRACKER, void, nativeCampaignDataReceived, jstring campaignData) { SAY("s", campaignData); }
METHOD(GAME_DIALOGS, void, suspendNativeDialogs) { SAY(""); }
STATIC(FB_CHANNEL, void, nativeOnRequestSuccess, jint requestCount) { SAY("i", requestCount); }
STATIC(FB_CHANNEL, void, nativeOnRequestCancel) { SAY(""); }
STATIC(FB_CHANNEL, void, nativeOnRequestError, jstring errorMessage) { SAY("s", errorMessage); }
STATIC(FB_CHANNEL, void, nativeOnLoginSuccess) { SAY(""); }
STATIC(FB_CHANNEL, void, nativeOnLoginCancel) { SAY(""); }
STATIC(FB_CHANNEL, void, nativeOnLoginError, jstring errorMessage) { SAY("s", errorMessage); }

/* ---- com.meldelix.authentication.CaptchaViewControllerBridge (2, static) ---- */

STATIC(CAPTCHA, void, captchaCompletedWithToken, jstring token) { SAY("s", token); }
STATIC(CAPTCHA, void, captchaFailed, jint statusCode, jstring error) { SAY("is", statusCode, error); }

/* ---- com.meldelix.ads.HeliumAdsManager (6, static) ---- */

STATIC(HELIUM, void, nativeOnInitialized, jboolean isSuccess) { SAY("z", isSuccess); }
STATIC(HELIUM, void, nativeOnAdReady, jstring placementId) { SAY("s", placementId); }
STATIC(HELIUM, void, nativeOnAdShown, jstring placementId) { SAY("s", placementId); }
STATIC(HELIUM, void, nativeOnAdClosed, jstring placementId, jboolean didReward) { SAY("sz", placementId, didReward); }
STATIC(HELIUM, void, nativeOnAdExpired, jstring placementId) { SAY("s", placementId); }
STATIC(HELIUM, void, nativeOnAdRewarded, jstring placementId) { SAY("s", placementId); }

/* ---- com.meldelix.sdk.push: the older SDK's push token and response bridges ---- */

STATIC(PUSH_MANAGER, void, nativePushTokenReceived, jstring token) { SAY("s", token); }
STATIC(PUSH_MANAGER, void, nativePushTokenFailure, jstring error) { SAY("s", error); }
METHOD(PUSH_JNI, void, notifyComplete, jlong pointer, jlong context, jobject result, jint size, jboolean isError,
       jint listenerType)
    { SAY("jjoizi", pointer, context, result, size, isError, listenerType); }

/* ---- com.meldelix.game.GameActivity (3, static): the older app's host activity ---- */

#define GAME_ACTIVITY com_meldelix_game_GameActivity

STATIC(GAME_ACTIVITY, void, nativeNotificationOpened, jboolean isNudge, jstring notifid, jstring genus)
    { SAY("zss", isNudge, notifid, genus); }
STATIC(GAME_ACTIVITY, void, nativeRequestStore, jstring product, jstring source, jstring transaction_id)
    { SAY("sss", product, source, transaction_id); }
STATIC(GAME_ACTIVITY, void, nativeIncentivizedLink, jstring type) { SAY("s", type); }
