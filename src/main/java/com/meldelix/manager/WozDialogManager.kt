/*
 * Keeps Android dialogs in a key-sorted concurrent map and shows one at a time, recording the key
 * on screen in an atomic reference where DUMMY_DIALOG_KEY means none. Adding, updating or removing
 * a dialog leads into showNextDialogInternal, which shows the wrapper with the lowest priority
 * value, or calls the native helper when the map is empty. Showing, dismissing and removal run on
 * the UI thread through Cocos2dxContextHelper. Each removal clears the dismiss listener before
 * dismissing, resets the shown key and then moves on to the next dialog.
 */
package com.meldelix.manager

import android.app.Dialog
import com.meldelix.helper.WozNativeHelper
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic
import org.cocos2dx.lib.Cocos2dxContextHelper

object WozDialogManager {

    private val dialogMap = ConcurrentSkipListMap<Int, DialogWrapper>()
    /**
     * Starts at the sentinel, so the first add shows its dialog at once.
     */
    private var showingDialogKey: AtomicReference<Int?> = AtomicReference(DialogKey.DUMMY_DIALOG_KEY)

    private fun showNextDialogInternal() {
        if(dialogMap.isNullOrEmpty()) {
            WozNativeHelper.safeShowNextNativeDialog()
        }else {
            showNextJavaDialog()
        }
    }

    @JvmStatic
    fun showNextJavaDialog(): Boolean {
        // Ties resolve in ascending key order because the skip-list map is sorted, so with keys 3
        // and 1005 both at the default HIGH, key 3 wins. The method returns true when a dialog is
        // shown or already showing. A wrapper with a null dialog is removed, and that posted
        // removal advances the queue by itself.
        dialogMap.values.minByOrNull { it.priority.value }?.let { dialogWrapper: DialogWrapper ->
            if(showingDialogKey.get() != dialogWrapper.key){
                val dialog = dialogWrapper.dialog
                if(dialog != null){
                    // The key is set before the show is posted, so callers see the dialog as
                    // showing at once.
                    showingDialogKey.set(dialogWrapper.key)
                    Cocos2dxContextHelper.runOnUiThread { dialog.show() }
                    return true
                }else{
                    removeDialog(dialogWrapper.key)
                }
            }else{
                return true
            }
        }
        return false
    }

    fun addOrUpdateDialog(key: Int, dialog: Dialog?){
        val previous = dialogMap.put(key, DialogWrapper(key, dialog))
        // Only when the key on screen gets a different Dialog instance: the old one is dismissed
        // without firing its listener, and the reset key lets the next call show the new one.
        if(showingDialogKey.get() == key && previous?.dialog !== dialog) {
            previous?.dialog?.let { old ->
                Cocos2dxContextHelper.runOnUiThread {
                    old.setOnDismissListener(null)
                    old.dismiss()
                }
            }
            showingDialogKey.set(DialogKey.DUMMY_DIALOG_KEY)
        }
        showNextDialogInternal()
    }

    fun checkDialogQueue(){
        // Nothing advances while a dialog is already on screen.
        if(showingDialogKey.get() == DialogKey.DUMMY_DIALOG_KEY) {
            showNextDialogInternal()
        }
    }

    fun dismissShowingDialog() {
        showingDialogKey.get()?.let {
            if(it != DialogKey.DUMMY_DIALOG_KEY) {
                removeDialog(it)
            }
        }
    }

    fun isDialogShowing(): Boolean {
        return showingDialogKey.get()?.let {
            it != DialogKey.DUMMY_DIALOG_KEY
        } ?: true
    }

    fun removeDialog(key: Int) {
        Cocos2dxContextHelper.runOnUiThread {
            // An absent key returns null, so nothing is dismissed and the queue does not advance.
            dialogMap.remove(key)?.apply {
                dialog?.setOnDismissListener(null)
                dialog?.dismiss()
                showingDialogKey.set(DialogKey.DUMMY_DIALOG_KEY)
                showNextDialogInternal()
            }
        }
    }

    fun removeDialog(dialog: Dialog?) {
        if(dialog == null) {
            return
        }

        Cocos2dxContextHelper.runOnUiThread {
            // Matches by Dialog equality and takes the first match in key order.
            dialogMap.filter { it.value.dialog == dialog }.keys.firstOrNull()?.let { key->
                dialogMap.remove(key)?.apply{
                    this.dialog?.setOnDismissListener(null)
                    this.dialog?.dismiss()
                    showingDialogKey.set(DialogKey.DUMMY_DIALOG_KEY)
                    showNextDialogInternal()
                }
            }
        }
    }

    object DialogKey{
        const val IDFA_SETTINGS = 1005
        const val DUMMY_DIALOG_KEY = -9999 // NextIntKey: 1006
    }

    /**
     * Priority defaults to HIGH, and lower values are shown first.
     */
    data class DialogWrapper(val key:Int, val dialog : Dialog?, val priority: Priority = Priority.HIGH)

    enum class Priority(val value: Int) {
        HIGH(1),
        MEDIUM(2),
        LOW(3);
    }
}
