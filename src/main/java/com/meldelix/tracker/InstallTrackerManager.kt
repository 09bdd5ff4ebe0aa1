/*
 * Routes game lifecycle and purchase events to the install tracker, AppsFlyer and Firebase.
 * initializeExternalSDKs sets up the install tracker and both attribution managers once. start
 * then applies consent once and sets the started flag. Every event method returns without doing
 * anything until start has run. After that, each method forwards to its own choice of the install
 * tracker, AppsFlyer (only when the native helper enables it) and Firebase. The object also holds
 * the event names and parameter keys used by FirebaseAttributionManager, and a signing-certificate
 * check.
 */
package com.meldelix.tracker

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import com.facebook.appevents.AppEventsLogger
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.sdk.installtracker.InstallTracker
import java.security.MessageDigest

object InstallTrackerManager {
  private const val TAG: String = "InstallTrackerManager"

  /**
   * Null until initializeExternalSDKs runs. Calls on it use ?., so install-tracker events are
   * skipped while it is null, even after start.
   */
  private var installTracker : InstallTracker? = null

  /**
   * Read once from the native helper on first access and cached for the process, so a later change
   * on the native side is not seen.
   */
  private val isAppsFlyerEnabled: Boolean by lazy { WozNativeHelper.safeNativeIsAppsFlyerEnabled() }

  val deviceTypeId: Int by lazy { WozNativeHelper.safeNativeGetDeviceTypeID() }

  /**
   * Both flags only go from false to true, which makes initializeExternalSDKs and start one-shot;
   * nothing resets them.
   */
  private var isInitialized = false
  private var isStarted = false

  /**
   * Event names and parameter keys shared with FirebaseAttributionManager; renaming one changes
   * what analytics receives.
   */
  const val APP_OPEN = "af_app_open"
  const val APP_VERSION = "app_version"
  const val APP_UPDATED = "af_app_updated"
  const val APP_LOAD_ID = "app_load_id"
  const val ZID = "zid"
  const val PLAYER_ID = "player_id"
  const val DID = "did"
  const val GAME_ID = "game_id"
  const val CLIENT_ID = "client_id"
  const val ENVIRONMENT = "environment"
  const val BONUS_COLLECTION = "af_bonus_collection"
  const val CLIENT_DEVICE_TS = "client_device_ts"
  const val CURRENCY = "currency"
  const val DEDUP_ID = "dedup_id"
  const val DEVICE_ID = "device_id"
  const val DEVICE_TRACKING  = "appsflyer_device_tracking"
  const val DEVICE_TYPE = "device_type"
  const val LEVEL_ACHIEVED = "af_level_achieved"
  const val COMPLETE_REGISTRATION = "af_complete_registration"
  const val OS = "os"
  const val OS_VERSION = "os_version"
  const val PURCHASE = "af_purchase"
  const val RECEIPT_DATA = "receipt_data"
  const val RECEIPT_SIGNATURE = "receipt_signature"
  const val REGISTRATION_METHOD = "registration_method"
  const val REVENUE = "revenue"
  const val SPIN_COUNT = "af_spin_count"
  const val TRANSACTION_ID = "transaction_id"
  const val TUTORIAL_COMPLETION = "af_tutorial_completion"
  const val TUTORIAL_ID = "tutorial_id"
  const val UA_SDK = "ua_sdk"
  const val VIP_POINT = "af_vip_point"

  @JvmStatic
  fun appClose() {
    // Like every event method here, this silently drops the call until start has set isStarted.
    if (!isStarted)
      return
    installTracker?.appClose("5003043")
    Log.d(TAG, "App close has been tracked.")
  }

  @JvmStatic
  fun appLaunch(firstLaunch: Boolean) {
    if (!isStarted)
      return
    // Only a first launch is reported; later launches pass the started check and do nothing.
    if (firstLaunch) {
      installTracker?.appLaunch("5003043")
      Log.d(TAG, "App launch has been tracked.")
    }
  }

  @JvmStatic
  fun appLeveled(level: Int) {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.appLeveled(level)
    FirebaseAttributionManager.appLeveled(level)
    Log.d(TAG, "Level $level has been tracked.")
  }

  @JvmStatic
  fun appOpen() {
    if (!isStarted)
      return
    // This is the only method here that activates Facebook app events, which it does on the
    // application object.
    AppEventsLogger.activateApp(WozContextHelper.getApplication())
    installTracker?.appOpen("5003043")
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.appOpen()
    FirebaseAttributionManager.appOpen()
    Log.d(TAG, "App open has been tracked.")
  }

  @JvmStatic
  fun appUpdated() {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.appUpdated()
    FirebaseAttributionManager.appUpdated()
    Log.d(TAG, "App update has been tracked.")
  }

  @JvmStatic
  fun fireNewSessionEvent(deviceId: String, deviceName: String, os: String, osVersion: String, appVersion: String) {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.fireNewSessionEvent(deviceId, deviceName, os, osVersion, appVersion)
    FirebaseAttributionManager.fireNewSessionEvent(deviceId, deviceName, os, osVersion, appVersion)
    Log.d(TAG, "New session has been tracked")
  }

  @JvmStatic
  fun ftueComplete(snid: String, snuid: String) {
    if (!isStarted)
      return
    installTracker?.ftueComplete("5003043", snid, snuid)
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.ftueComplete()
    FirebaseAttributionManager.ftueComplete()
    Log.d(TAG, "FTUE completion tracked with snid: $snid and snuid: $snuid")
  }

  @JvmStatic
  fun getAppsFlyerId(): String {
    // Returns an empty string when not started, when AppsFlyer is disabled, or when its UID is
    // still null.
    if (!isStarted || !isAppsFlyerEnabled)
      return ""
    return AppsFlyerAttributionManager.UID ?: ""
  }

  @JvmStatic
  fun initializeExternalSDKs() {
    if (isInitialized)
      return
    // The flag is set before any SDK call, so a second call returns at once.
    isInitialized = true
    // This must run before start, because start reaches FirebaseAttributionManager.start, which
    // needs the Firebase instance when consent is enabled.
    installTracker = InstallTracker.getInstance(WozContextHelper.getApplicationContext())
    AppsFlyerAttributionManager.initialize()
    FirebaseAttributionManager.initialize()
    Log.d(TAG, "External SDKs Initialized")
  }

  // Compares the given Base64 SHA digest with those of the installed package's signing certificates.
  @Suppress("DEPRECATION")
  @JvmStatic
  fun isValidSignature(sig: String): Boolean {
    try {
      val packageInfo: PackageInfo = WozContextHelper.getApplicationContext().packageManager.getPackageInfo(
              WozContextHelper.getApplicationContext().packageName, PackageManager.GET_SIGNATURES)
      val signatures = packageInfo.signatures
      if (signatures != null) {
        for (signature in signatures) {
          // The "SHA" algorithm name resolves to SHA-1 in standard Java providers. Each
          // certificate's bytes are hashed separately, and the first match returns true.
          val md = MessageDigest.getInstance("SHA")
          md.update(signature.toByteArray())
          // Base64.DEFAULT ends its output with a newline, hence the trim. The caller's sig is not
          // trimmed, so it must carry no whitespace.
          val currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT)
          if (sig == currentSignature.trim()) {
            return true
          }
        }
      }
    } catch (e: Exception) {
      // Any failure, such as a package lookup error, is logged and treated as no match.
      Log.e(TAG, "Error validating signature", e)
    }
    // Also reached when the package reports no signatures or none of them match.
    return false
  }

  @JvmStatic
  fun mapNetwork(snid: String, snuid: String) {
    if (!isStarted)
      return
    installTracker?.networkMap("5003043", snid, snuid)
    Log.d(TAG, "Network map tracked with snid: $snid and snuid: $snuid")
  }

  @JvmStatic
  fun paymentReceived(transactionIdentifier: String, receiptData: String, receiptSignature: String, amount: Float, currencyCode: String) {
    if (!isStarted)
      return
    // The install tracker gets only the amount; transaction, receipt and currency go to AppsFlyer
    // and Firebase.
    installTracker?.paymentReceived("5003043", amount)
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.paymentReceived(transactionIdentifier, receiptData, receiptSignature, amount, currencyCode)
    FirebaseAttributionManager.paymentReceived(transactionIdentifier, receiptData, receiptSignature, amount, currencyCode)
    Log.d(TAG, "Payment has been tracked with amount: $amount")
  }

  @JvmStatic
  fun registrationComplete(method: String) {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.registrationComplete(method)
    FirebaseAttributionManager.registrationComplete(method)
    Log.d(TAG, "Registration completion tracked")
  }

  @JvmStatic
  fun spinCountReached(spins: Int) {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.spinCountReached(spins)
    FirebaseAttributionManager.spinCountReached(spins)
    Log.d(TAG, "Spin count $spins has been reached")
  }

  @JvmStatic
  fun start(isCMPConsentEnabled: Boolean, isGDPRUser: Boolean, isCCPAOptOut: Boolean) {
    // Only the first call's consent flags take effect; later calls return here, so consent cannot
    // be changed through this method.
    if (isStarted)
      return
    isStarted = true
    // AppsFlyer's start runs only when it is enabled, while Firebase always receives the consent
    // flags.
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.start(isCMPConsentEnabled, isGDPRUser, isCCPAOptOut)
    FirebaseAttributionManager.start(isCMPConsentEnabled, isGDPRUser, isCCPAOptOut)
    Log.d(TAG, "External SDKs Started")
  }

  @JvmStatic
  fun timedBonusFirstClaimed() {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.timedBonusFirstClaimed()
    FirebaseAttributionManager.timedBonusFirstClaimed()
    Log.d(TAG, "Timed bonus first claim has been tracked")
  }

  @JvmStatic
  fun vipPointReached(vipPoint: Int) {
    if (!isStarted)
      return
    if (isAppsFlyerEnabled)
      AppsFlyerAttributionManager.vipPointReached(vipPoint)
    FirebaseAttributionManager.vipPointReached(vipPoint)
    Log.d(TAG, "Vip Point $vipPoint k has been reached")
  }
}
