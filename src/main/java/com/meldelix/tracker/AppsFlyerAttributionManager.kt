/*
 * Wraps the AppsFlyer singleton for the game. initialize ties the customer user id to the native
 * zid and registers this object for conversion data and deep links. start applies the consent and
 * sharing settings and begins tracking. Every public event method funnels into logEvent, which
 * reads the native ids again each time rather than caching them. Incentive ids reach native code
 * by two paths: the deep link callback, and conversion data on a first launch for links without
 * deep_link_value. Both paths pass through handleDeepLink.
 */
package com.meldelix.tracker

import android.util.Log
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import java.security.SecureRandom

/**
 * Forwards game events to AppsFlyer; initialize must run before start, and start before any event
 * is sent. Campaign data and incentive deep links from AppsFlyer go to native code.
 */
object AppsFlyerAttributionManager : AppsFlyerConversionListener, DeepLinkListener {
  private const val TAG: String = "AppsFlyerAttributionManager"
  private const val DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

  /**
   * One generator shared by all events, used for the per-event dedup id.
   */
  private val secureRandom = SecureRandom()

  /**
   * Asked of the SDK on each access, not stored here; typed nullable since the SDK may have no id
   * to give.
   */
  val UID: String?
    get() = AppsFlyerLib.getInstance().getAppsFlyerUID(WozContextHelper.getApplicationContext())

  fun initialize() {
    val appsFlyer = AppsFlyerLib.getInstance()
    // Set here and again in every logEvent, so a zid that changes after initialization still goes
    // with later events.
    appsFlyer.setCustomerUserId(WozNativeHelper.safeNativeGetZid())
    // Subscribed before start so a deep link found during launch reaches onDeepLinking.
    appsFlyer.subscribeForDeepLink(this)
    // Passing this object as the conversion listener routes install attribution to
    // onConversionDataSuccess and the failure callbacks below.
    appsFlyer.init(DEV_KEY, this, WozContextHelper.getApplicationContext())
    Log.d(TAG, "AppsFlyer Initialized")
  }

  fun start(isCMPConsentEnabled: Boolean, isGDPRUser: Boolean, isCCPAOptOut: Boolean) {
    val appsFlyer = AppsFlyerLib.getInstance()
    // As for Firebase, consent is only pushed when CMP consent is enabled, and a GDPR user gives
    // none.
    if (isCMPConsentEnabled) {
      appsFlyer.setConsentData(
        if (isGDPRUser) AppsFlyerConsent.forGDPRUser(false, false) else AppsFlyerConsent.forNonGDPRUser())
    }
    // A CCPA opt-out keeps the data from every partner.
    if (isCCPAOptOut) {
      appsFlyer.setSharingFilterForAllPartners()
    }
    // Called after the consent and sharing settings so that they are in place when tracking
    // begins.
    appsFlyer.start(WozContextHelper.getApplicationContext())
    Log.d(TAG, "AppsFlyer Started")
  }

  fun appLeveled(level: Int) {
    // The level goes into the event name, not the values: level 12 logs LEVEL_ACHIEVED followed by
    // "_12", one distinct event per level.
    logEvent(InstallTrackerManager.LEVEL_ACHIEVED + "_" + level)
  }

  fun appOpen() {
    logEvent(InstallTrackerManager.APP_OPEN)
  }

  fun appUpdated() {
    logEvent(InstallTrackerManager.APP_UPDATED)
  }

  fun fireNewSessionEvent(deviceId: String, deviceName: String, os: String, osVersion: String, appVersion: String) {
    logEvent(InstallTrackerManager.DEVICE_TRACKING, mutableMapOf(
      InstallTrackerManager.DEVICE_ID to deviceId,
      InstallTrackerManager.DEVICE_TYPE to deviceName,
      InstallTrackerManager.CLIENT_DEVICE_TS to (System.currentTimeMillis() / 100).toString(),
      InstallTrackerManager.OS to os,
      InstallTrackerManager.OS_VERSION to osVersion,
      InstallTrackerManager.APP_VERSION to appVersion))
  }

  fun ftueComplete() {
    // The "af_" prefix is added to the shared key names here and in the purchase and registration
    // events, while the transaction and receipt keys go unprefixed.
    logEvent(InstallTrackerManager.TUTORIAL_COMPLETION, mutableMapOf("af_" + InstallTrackerManager.TUTORIAL_ID to "FTUE"))
  }

  fun paymentReceived(transactionID: String, receiptData: String, receiptSignature: String, amount: Float, currencyCode: String) {
    // The amount goes in as a Float, not converted to text like the other values.
    logEvent(InstallTrackerManager.PURCHASE, mutableMapOf(
      "af_" + InstallTrackerManager.CURRENCY to currencyCode,
      "af_" + InstallTrackerManager.REVENUE to amount,
      InstallTrackerManager.TRANSACTION_ID to transactionID,
      InstallTrackerManager.RECEIPT_DATA to receiptData,
      InstallTrackerManager.RECEIPT_SIGNATURE to receiptSignature))
  }

  fun registrationComplete(method: String) {
    logEvent(InstallTrackerManager.COMPLETE_REGISTRATION, mutableMapOf("af_" + InstallTrackerManager.REGISTRATION_METHOD to method))
  }

  fun spinCountReached(spins: Int) {
    logEvent(InstallTrackerManager.SPIN_COUNT + "_" + spins)
  }

  fun timedBonusFirstClaimed() {
    logEvent(InstallTrackerManager.BONUS_COLLECTION)
  }

  fun vipPointReached(vipPoint: Int) {
    // The value is written in thousands form: vipPoint 5 gives VIP_POINT followed by "_5k".
    logEvent(InstallTrackerManager.VIP_POINT + "_" + vipPoint + "k")
  }

  // The common player, device and game fields go with every event as the SDK's additional data.
  private fun logEvent(eventName: String, eventValues: MutableMap<String, Any> = mutableMapOf()) {
    // Fetched once so the customer id and both zid fields of this event carry the same value.
    val zid = WozNativeHelper.safeNativeGetZid()
    val appsFlyer = AppsFlyerLib.getInstance()
    appsFlyer.setCustomerUserId(zid)
    // Set before each logEvent, so every event goes with the current zid and did.
    appsFlyer.setAdditionalData(mapOf(
      InstallTrackerManager.ZID to zid,
      InstallTrackerManager.PLAYER_ID to zid,
      InstallTrackerManager.DID to WozNativeHelper.safeNativeGetDid(),
      InstallTrackerManager.GAME_ID to "5003043",
      InstallTrackerManager.APP_LOAD_ID to "",
      InstallTrackerManager.CLIENT_ID to "" + InstallTrackerManager.deviceTypeId,
      InstallTrackerManager.UA_SDK to "direct",
      InstallTrackerManager.DEDUP_ID to Math.abs(secureRandom.nextLong()),
      InstallTrackerManager.ENVIRONMENT to "production"))
    appsFlyer.logEvent(WozContextHelper.getApplicationContext(), eventName, eventValues)
    Log.d(TAG, "AppsFlyer event $eventName has been tracked.")
  }

  override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
    Log.d(TAG, "AppsFlyer conversion data success: $data")
    // Compared case-insensitively, so "non-organic" also passes. Organic installs, a missing
    // status or null data end here, so neither a campaign nor a first-launch incentive is handled
    // for them.
    if (!"Non-organic".equals(data?.get("af_status")?.toString(), ignoreCase = true)) return
    val campaign = data?.get("campaign")?.toString().orEmpty()
    val mediaSource = data?.get("media_source")?.toString().orEmpty()
    // Native code gets the campaign only when both fields are non-blank; orEmpty turns a missing
    // key into an empty string.
    if (campaign.isNotBlank() && mediaSource.isNotBlank()) {
      WozNativeHelper.safeNativeCampaignDataReceived(campaign)
    }
    // A link without deep_link_value carries its incentive the traditional way, on first launch
    // only; the others arrive through onDeepLinking.
    if (data?.get("is_first_launch")?.toString() == "true" && data["deep_link_value"] == null) {
      // is_first_launch is compared as text, so a Boolean true and the string "true" both pass. A
      // missing incentive_id gives null, which handleDeepLink logs and drops.
      handleDeepLink(data["incentive_id"]?.toString())
    }
  }

  /**
   * Failures and app-open data are only logged; none of the three callbacks below reaches native
   * code.
   */
  override fun onConversionDataFail(error: String?) {
    Log.d(TAG, "AppsFlyer conversion data failed: $error")
  }

  override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
    Log.d(TAG, "AppsFlyer app open attribution: $data")
  }

  override fun onAttributionFailure(error: String?) {
    Log.d(TAG, "AppsFlyer attribution failure: $error")
  }

  override fun onDeepLinking(result: DeepLinkResult) {
    // Any other status, such as not found or error, is only logged.
    if (result.status == DeepLinkResult.Status.FOUND) {
      handleDeepLink(result.deepLink?.deepLinkValue)
    } else {
      Log.d(TAG, "AppsFlyer deep link ${result.status}: ${result.error}")
    }
  }

  private fun handleDeepLink(incentive: String?) {
    // Null, empty and whitespace-only values all stop here, so this path never passes a blank
    // incentive to native code.
    if (incentive.isNullOrBlank()) {
      Log.d(TAG, "Deeplink param is empty.")
      return
    }
    WozNativeHelper.safeNativeIncentivizedLink(incentive)
  }
}
