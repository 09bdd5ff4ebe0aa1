/*
 * Bridges the Facebook SDK and native code. initialize builds one CallbackManager, registers the
 * login callback on it and creates a token tracker. Each game request dialog later registers on
 * that same manager. Login and dialog outcomes only arrive once the host passes its activity
 * results to onActivityResult. Until initialize has run, those results are dropped and requests
 * show nothing. Requests are built on the calling thread and shown on the UI thread against the
 * main activity.
 */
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
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import org.cocos2dx.lib.Cocos2dxContextHelper

/**
 * The Facebook connection as native code sees it: login results, game request results and token
 * changes go to native code through WozNativeHelper. WozGameFragment initializes it and forwards
 * activity results to it.
 */
object FacebookService {
    private const val TAG = "FacebookService"

    /**
     * Non-null once initialize has run. The login callback and every request dialog's callback are
     * registered on this one manager, so onActivityResult feeds them all.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Holds the tracker so it stays referenced; each token change reaches native code as a bare
     * signal, without the tokens.
     */
    private var accessTokenTracker: AccessTokenTracker? = null

    @JvmStatic
    fun initialize() {
        // A second call returns here, so the login callback is never registered twice.
        if (callbackManager != null) return
        val manager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(manager, object : FacebookCallback<LoginResult> {
            // Only the outcome crosses to native code; the LoginResult itself is dropped.
            override fun onSuccess(result: LoginResult) = WozNativeHelper.safeNativeOnFBConnectionLoginSuccess()
            override fun onCancel() = WozNativeHelper.safeNativeOnFBConnectionLoginCancel()
            // A null exception message becomes an empty string for the native side.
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
        // Before initialize the manager is null and the result is ignored.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /** A game request to the given friends; before the connection is set up, nothing happens. */
    @JvmStatic
    fun sendAppRequest(recipients: Array<String>, message: String?, title: String?) {
        showRequest(GameRequestContent.Builder().setTitle(title).setMessage(message)
            .setRecipients(recipients.toList()).build())
    }

    /** A game request to friends who do not play yet. */
    @JvmStatic
    fun sendAppInviteRequest(message: String?, title: String?) {
        showRequest(GameRequestContent.Builder().setTitle(title).setMessage(message)
            .setFilters(GameRequestContent.Filters.APP_NON_USERS).build())
    }

    private fun showRequest(content: GameRequestContent) {
        // Read before posting, so a request made before initialize shows no dialog and sends no
        // native callback.
        val manager = callbackManager ?: return
        Cocos2dxContextHelper.runOnUiThread {
            // With no main activity the block ends without showing anything or reporting to native
            // code.
            val dialog = GameRequestDialog(WozContextHelper.getMainActivity() ?: return@runOnUiThread)
            // Each dialog registers its own callback on the shared manager, so results come back
            // through onActivityResult like login results.
            dialog.registerCallback(manager, object : FacebookCallback<GameRequestDialog.Result> {
                // Only the number of recipients goes to native code
                override fun onSuccess(result: GameRequestDialog.Result) =
                    WozNativeHelper.safeNativeOnFBConnectionRequestSuccess(result.requestRecipients.size)
                override fun onCancel() = WozNativeHelper.safeNativeOnFBConnectionRequestCancel()
                override fun onError(error: FacebookException) =
                    WozNativeHelper.safeNativeOnFBConnectionRequestError(error.message ?: "")
            })
            dialog.show(content)
        }
    }
}
