/*
 * Callback that receives an activity result's request code, result code and optional Intent.
 */
package org.cocos2dx.lib

import android.content.Intent

interface ActivityResultHandler {
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
