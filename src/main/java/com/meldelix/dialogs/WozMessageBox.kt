package com.meldelix.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.manager.WozDialogManager
import com.meldelix.wizardofoz.R
import java.util.concurrent.atomic.AtomicInteger

object WozMessageBox {
    // Dialog management constants
    private const val DEFAULT_BUTTON_INDEX = -1

    private var currentDialog: Dialog? = null
    /**
     * Starts at Int.MIN_VALUE, so the first key handed out is Int.MIN_VALUE + 1.
     */
    private var dialogKeyCounter = AtomicInteger(Int.MIN_VALUE)
    /**
     * -1 means no button was pressed; a button click sets its index before dismissing.
     */
    private var currentResultIndex = AtomicInteger(DEFAULT_BUTTON_INDEX)

    /**
     * Dismisses the currently active dialog, if any.
     * Uses default button index to indicate no button was pressed.
     */
    @JvmStatic
    fun dismiss() {
        dismissDialog(DEFAULT_BUTTON_INDEX)
    }

    /**
     * Removes and dismisses the current dialog and reports the given button index to native code.
     */
    private fun dismissDialog(buttonIndex: Int) {
        // This passes the dialog object itself, while the dismiss listener removes by key.
        WozDialogManager.removeDialog(currentDialog)
        WozNativeHelper.safeNativeOnMessageBoxDismissed(buttonIndex)
        // If a dialog is showing, its dismiss listener reports to native a second time, with
        // currentResultIndex.
        currentDialog?.dismiss()
        currentDialog = null
    }

    private data class MessageData(
        val title: String,
        val message: String,
        val buttons: List<String>
    )

    /**
     * Gets the layout resource ID for the given number of buttons.
     */
    private fun getLayoutForButtons(count: Int): Int = when (count) {
        1 -> R.layout.custom_1button_dialog
        2 -> R.layout.custom_2button_dialog
        3 -> R.layout.custom_3button_dialog
        else -> R.layout.custom_4button_dialog
    }

    /**
     * Parses the JSON message data.
     */
    private fun parseMessage(data: String): MessageData? = runCatching {
        // Malformed JSON makes this return null instead of throwing, and show then reports -1.
        Gson().fromJson(data, MessageData::class.java)?.takeIf { !it.buttons.isNullOrEmpty() }
    }.getOrNull()

    /**
     * Sets up the dialog content, title, and button listeners.
     */
    private fun setupDialogContent(dialog: Dialog, messageData: MessageData) {
        dialog.findViewById<TextView>(R.id.custom_dialog_title)?.text = messageData.title
        dialog.findViewById<TextView>(R.id.custom_dialog_text)?.text = messageData.message

        val buttonIds = intArrayOf(
            R.id.custom_dialog_negative,
            R.id.custom_dialog_positive,
            R.id.custom_dialog_neutral,
            R.id.custom_dialog_neutral2
        )

        // Buttons beyond the fourth are ignored; each button's index is the result reported to
        // native.
        messageData.buttons.forEachIndexed { index, buttonText ->
            if (index < buttonIds.size) {
                dialog.findViewById<Button>(buttonIds[index])?.apply {
                    text = buttonText
                    setOnClickListener {
                        currentResultIndex.set(index)
                        // Dismissing runs the dismiss listener, which reports the index stored
                        // just above.
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Shows a message box with the specified data.
     * @param data JSON string containing title, message, and buttons
     */
    @JvmStatic
    fun show(data: String) {
        // With no activity or unreadable data, native is still told the box closed with -1, so a
        // caller waiting on a result is not left hanging.
        val activity = WozContextHelper.getMainActivity() ?: run {
            WozNativeHelper.safeNativeOnMessageBoxDismissed(DEFAULT_BUTTON_INDEX)
            return
        }

        val messageData = parseMessage(data) ?: run {
            WozNativeHelper.safeNativeOnMessageBoxDismissed(DEFAULT_BUTTON_INDEX)
            return
        }

        activity.runOnUiThread {
            // The key is taken on the UI thread, so each shown dialog gets a distinct key.
            val key = dialogKeyCounter.incrementAndGet()
            showDialog(activity, messageData, key)
        }
    }

    /**
     * Creates the dialog on the UI thread and hands it to the dialog manager.
     */
    private fun showDialog(activity: Activity, messageData: MessageData, key: Int) {
        // A dialog already in currentDialog is replaced here without being dismissed.
        currentDialog = Dialog(activity, R.style.ThemeDialogCustom).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(getLayoutForButtons(messageData.buttons.size))
            window?.setGravity(Gravity.CENTER)
            setCancelable(true)
            setOnCancelListener { dismiss() }
            // Reset on show so a cancel or back press reports -1 rather than an earlier dialog's choice.
            setOnShowListener { currentResultIndex.set(DEFAULT_BUTTON_INDEX) }
            setOnDismissListener {
                WozDialogManager.removeDialog(key)
                WozNativeHelper.safeNativeOnMessageBoxDismissed(currentResultIndex.get())
            }
            setupDialogContent(this, messageData)
        }

        WozDialogManager.addOrUpdateDialog(key, currentDialog!!)
    }
}
