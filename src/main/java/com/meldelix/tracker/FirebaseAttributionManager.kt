/*
 * Sends game and attribution events to Firebase Analytics. initialize must run first to get the
 * analytics instance. start then optionally applies consent. Each public event method builds an
 * event name, and sometimes a Bundle of parameters, and passes them through the private logEvent
 * pair. That pair adds the shared player, device and game fields before logging. Event names and
 * parameter keys come from the constants on InstallTrackerManager, whose methods call these only
 * after their own start has run.
 */
package com.meldelix.tracker

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import java.util.EnumMap

object FirebaseAttributionManager {
  private const val TAG: String = "FirebaseAttributionManager"

  /**
   * Set only by initialize. Every event method reads it, and so does start when consent is
   * enabled, so calling any of them earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var mFirebaseAnalytics : FirebaseAnalytics

  fun initialize() {
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(WozContextHelper.getApplicationContext())
    Log.d(TAG, "Firebase Analytics Initialized")
  }

  fun start(isCMPConsentEnabled: Boolean, isGDPRUser: Boolean, isCCPAOptOut: Boolean) {
    // Consent is set only when the consent platform flag is on; otherwise this method only logs.
    if (isCMPConsentEnabled) {
      var status: FirebaseAnalytics.ConsentStatus =
              FirebaseAnalytics.ConsentStatus.DENIED
      // One status covers all four consent types. It is GRANTED only when the user is neither a
      // GDPR user nor a CCPA opt-out, so GDPR false with opt-out true still gives DENIED.
      if (!isGDPRUser && !isCCPAOptOut) {
        status = FirebaseAnalytics.ConsentStatus.GRANTED
      }
      val map = EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(
              FirebaseAnalytics.ConsentType::class.java)
      map[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = status
      map[FirebaseAnalytics.ConsentType.AD_STORAGE] = status
      map[FirebaseAnalytics.ConsentType.AD_USER_DATA] = status
      map[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = status
      mFirebaseAnalytics.setConsent(map)
    }
    Log.d(TAG, "Firebase Analytics Started")
  }

  fun appLeveled(level: Int) {
    // The level goes into the event name rather than a parameter, so level 5 logs
    // af_level_achieved_5.
    logEvent(InstallTrackerManager.LEVEL_ACHIEVED + "_" + level)
    Log.d(TAG, "Firebase App level $level achieved has been tracked.")
  }

  fun appOpen() {
    logEvent(InstallTrackerManager.APP_OPEN)
    Log.d(TAG, "Firebase App open has been tracked.")
  }

  fun appUpdated() {
    logEvent(InstallTrackerManager.APP_UPDATED)
    Log.d(TAG, "Firebase App update has been tracked.")
  }

  fun fireNewSessionEvent(deviceId: String, deviceName: String, os: String, osVersion: String, appVersion: String) {
    val eventValues = Bundle()
    eventValues.putString(InstallTrackerManager.DEVICE_ID, deviceId)
    eventValues.putString(InstallTrackerManager.DEVICE_TYPE, deviceName)
    // Integer division of epoch milliseconds by 100 gives a count of tenths of a second, for
    // example 1234567 ms becomes 12345.
    eventValues.putString(InstallTrackerManager.CLIENT_DEVICE_TS, (System.currentTimeMillis() / 100).toString())
    eventValues.putString(InstallTrackerManager.OS, os)
    eventValues.putString(InstallTrackerManager.OS_VERSION, osVersion)
    eventValues.putString(InstallTrackerManager.APP_VERSION, appVersion)
    logEvent(InstallTrackerManager.DEVICE_TRACKING, eventValues)
    Log.d(TAG, "Firebase New Session has been tracked.")
  }

  fun ftueComplete() {
    val eventValues = Bundle()
    eventValues.putString(InstallTrackerManager.TUTORIAL_ID, "FTUE")
    logEvent(InstallTrackerManager.TUTORIAL_COMPLETION, eventValues)
    Log.d(TAG, "Firebase FTUE completion has been tracked.")
  }

  fun paymentReceived(transactionID: String, receiptData: String, receiptSignature: String, amount: Float, currencyCode: String) {
    val eventValues = Bundle()
    eventValues.putString(InstallTrackerManager.CURRENCY, currencyCode)
    // Revenue is sent as the Float's string form, for example 4.99f becomes "4.99", not as a
    // numeric parameter.
    eventValues.putString(InstallTrackerManager.REVENUE, amount.toString())
    eventValues.putString(InstallTrackerManager.TRANSACTION_ID, transactionID)
    eventValues.putString(InstallTrackerManager.RECEIPT_DATA, receiptData)
    eventValues.putString(InstallTrackerManager.RECEIPT_SIGNATURE, receiptSignature)
    logEvent(InstallTrackerManager.PURCHASE, eventValues)
    Log.d(TAG, "Firebase Payment has been tracked with amount: $amount")
  }

  fun registrationComplete(method: String) {
    val eventValues = Bundle()
    eventValues.putString(InstallTrackerManager.REGISTRATION_METHOD, method)
    logEvent(InstallTrackerManager.COMPLETE_REGISTRATION, eventValues)
    Log.d(TAG, "Firebase Registration completion has been tracked.")
  }

  fun spinCountReached(spins: Int) {
    // The count is part of the event name, so 100 spins logs af_spin_count_100.
    logEvent(InstallTrackerManager.SPIN_COUNT + "_" + spins)
    Log.d(TAG, "Firebase Spin count $spins has been reached")
  }

  fun timedBonusFirstClaimed() {
    logEvent(InstallTrackerManager.BONUS_COLLECTION)
    Log.d(TAG, "Firebase Timed bonus first claim has been tracked")
  }

  fun vipPointReached(vipPoint: Int) {
    // The k suffix is appended after the number, so a vipPoint of 3 logs af_vip_point_3k.
    logEvent(InstallTrackerManager.VIP_POINT + "_" + vipPoint + "k")
    Log.d(TAG, "Firebase Vip Point $vipPoint k has been reached")
  }

  private fun logEvent(eventName: String) {
    // A fresh Bundle is created for each call because the two-argument logEvent writes the common
    // fields into whatever Bundle it receives.
    logEvent(eventName, Bundle())
  }

  // Adds the common player, device and game fields to every event.
  private fun logEvent(eventName: String, eventValues: Bundle) {
    // Common fields are written after the caller's own parameters, so a matching key here would
    // replace the caller's value. The same zid is stored under both ZID and PLAYER_ID.
    val zid = WozNativeHelper.safeNativeGetZid()
    val did = WozNativeHelper.safeNativeGetDid()
    eventValues.putString(InstallTrackerManager.ZID, zid)
    eventValues.putString(InstallTrackerManager.PLAYER_ID, zid)
    eventValues.putString(InstallTrackerManager.DID, did)
    eventValues.putString(InstallTrackerManager.GAME_ID, "5003043")
    eventValues.putString(InstallTrackerManager.APP_LOAD_ID, "")
    // deviceTypeId is turned into a String by concatenation; it is read lazily from the native
    // helper on first use.
    eventValues.putString(InstallTrackerManager.CLIENT_ID, "" + InstallTrackerManager.deviceTypeId)
    eventValues.putString(InstallTrackerManager.ENVIRONMENT, "production")
    mFirebaseAnalytics.logEvent(eventName, eventValues)
  }
}
