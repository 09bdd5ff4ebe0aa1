/*
 * Receives a notification whenever window focus is gained or lost.
 */
package org.cocos2dx.lib

interface WindowFocusListener {
    fun onWindowFocusChanged(hasFocus: Boolean)
}
