/*
 * Shows a basic alert with the given title and message and one OK button that only dismisses it.
 */
package org.cocos2dx.lib

import android.app.AlertDialog
import androidx.fragment.app.Fragment

internal fun Fragment.showDialogInternal(title: String?, message: String?) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}
