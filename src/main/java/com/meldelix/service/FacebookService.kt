package com.meldelix.service

import android.content.Intent
import android.util.Log
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.meldelix.helper.WozNativeHelper

/**
 * The Facebook connection as native code sees it: login results and token changes go to native
 * code through WozNativeHelper. WozGameFragment initializes it and forwards activity results to it.
 */
object FacebookService {
    private const val TAG = "FacebookService"

    private var callbackManager: CallbackManager? = null
    private var accessTokenTracker: AccessTokenTracker? = null

    @JvmStatic
    fun initialize() {
        if (callbackManager != null) return
        val manager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(manager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = WozNativeHelper.safeNativeOnFBConnectionLoginSuccess()
            override fun onCancel() = WozNativeHelper.safeNativeOnFBConnectionLoginCancel()
            override fun onError(error: FacebookException) =
                WozNativeHelper.safeNativeOnFBConnectionLoginError(error.message ?: "")
        })
        callbackManager = manager
        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                WozNativeHelper.safeNativeOnFBAccessTokenChanged()
            }
        }
        Log.d(TAG, "Facebook connection initialized")
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

}
