/*
 * Holds a script block that defines window.mraid_internal, which gives ad content a key-value
 * cache (get, set, remove) and a request-dialog call, each carried out by native code through
 * window.mraidbridge under the scheme 'mraidinternal'. Calls that need an answer store the
 * caller's callback under a numeric id and send that id along. Native code answers later by firing
 * cacheGetCompletedEvent or showFacebookRequestDialogCompleted with an object that holds
 * callbackId and data. A shared handler uses the id to find the stored callback and hands it the
 * data. The script reads the bridge and registers both listeners as soon as it runs, so
 * window.mraidbridge must be defined before this block loads.
 */
package com.meldelix.sdk.mobileads.resource;

/**
  * MRAID javascript internal endpoint
  * 
  * Note: MRAID must be declared globally prior to calling any method that uses its functionality.
  */
 public class MRAIDInternalJavascript {

    /**
     * Keeps the script's line breaks, so its // line comments end at the end of their own line
     * instead of hiding the code after them.
     */
    private static final String NEWLINE = "\n";

    /**
     * nextCallbackId starts at 0 and increases with each cacheGet or showFacebookRequestDialog
     * call. Both calls share one counter and one callbacks table, so ids never repeat across the
     * two kinds of request. For example, two cacheGet calls for the same key get ids 0 and 1, and
     * each reply reaches only its own callback. handleNativeEvent returns at once on a falsy
     * payload. When no callback is stored under the reply's id, it only logs the id. cacheSet and
     * cacheRemove send no id and get no reply. showFacebookRequestDialog sends params as JSON
     * text, while cacheSet passes its value as it is given.
     */
    public static final String JS =
            "<script type=\"text/javascript\">" + NEWLINE +
                    "    console.log(\"Loading mraid_internal.js\");" + NEWLINE +
                    NEWLINE +
                    "    (function () {" + NEWLINE +
                    "        // Root bridge object handler" + NEWLINE +
                    "        var" + NEWLINE +
                    "            mraidinternal = window.mraid_internal = {}," + NEWLINE +
                    "            bridge = window.mraidbridge," + NEWLINE +
                    "            // Use a callback id to prevent multiple callbacks overlapping if" + NEWLINE +
                    "            // multiple callers want the same value." + NEWLINE +
                    "            nextCallbackId = 0," + NEWLINE +
                    "            callbacks = {}," + NEWLINE +
                    "            handleNativeEvent = function (json) {" + NEWLINE +
                    "                if (!json) {" + NEWLINE +
                    "                    return;" + NEWLINE +
                    "                }" + NEWLINE +
                    "                var callbackId = json.callbackId;" + NEWLINE +
                    "                console.log(\"mraidinternal handleNativeEvent listener - callbackId=\" + callbackId);" + NEWLINE +
                    "                if (callbacks[callbackId]) {" + NEWLINE +
                    "                    callbacks[callbackId](json.data);" + NEWLINE +
                    "                } else {" + NEWLINE +
                    "                    console.log(\"mraidinternal - missing native handler event for callbackId: \" + callbackId); " + NEWLINE +
                    "                }" + NEWLINE +
                    "            }" + NEWLINE +
                    "        ;" + NEWLINE +
                    NEWLINE +
                    "        //////////////////////////////////////////////////////////////////////////////////////////////////" + NEWLINE +
                    "        // MRAID Local Cache" + NEWLINE +
                    "        " + NEWLINE +
                    "        // Register listener to be triggered when native call completes." + NEWLINE +
                    "        bridge.addEventListener('cacheGetCompletedEvent', function(json) {" + NEWLINE +
                    "            console.log(\"mraidbridge.cacheGetCompletedEvent - json=\" + stringify(json));" + NEWLINE +
                    "            handleNativeEvent(json);" + NEWLINE +
                    "        });" + NEWLINE +
                    NEWLINE +
                    "        mraidinternal.cacheGet = function (key, callback) {" + NEWLINE +
                    "            // Save the callback." + NEWLINE +
                    "            var callbackId = nextCallbackId++;" + NEWLINE +
                    "            callbacks[callbackId] = callback;" + NEWLINE +
                    "            console.log(\"mraidinternal.cacheGet - key=\" + key + \", callbackId=\" + callbackId);" + NEWLINE +
                    "            bridge.executeNativeCallWithScheme('mraidinternal', 'cacheGet', 'key', key, 'callbackId', callbackId);" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidinternal.cacheSet = function (key, value) {" + NEWLINE +
                    "            console.log(\"mraidinternal.cacheSet - key=\" + key + \", value=\" + value);" + NEWLINE +
                    "            bridge.executeNativeCallWithScheme('mraidinternal', 'cacheSet', 'key', key, 'value', value);" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidinternal.cacheRemove = function (key) {" + NEWLINE +
                    "            console.log(\"mraidinternal.cacheRemove - key=\" + key);" + NEWLINE +
                    "            bridge.executeNativeCallWithScheme('mraidinternal', 'cacheRemove', 'key', key);" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        //////////////////////////////////////////////////////////////////////////////////////////////////" + NEWLINE +
                    "        // MRAID Facebook SDK functions" + NEWLINE +
                    NEWLINE +
                    "        // Register listener to be triggered when native call completes." + NEWLINE +
                    "        bridge.addEventListener('showFacebookRequestDialogCompleted', function(json) {" + NEWLINE +
                    "            console.log(\"mraidbridge.showFacebookRequestDialogCompleted - json=\" + JSON.stringify(json));" + NEWLINE +
                    "            handleNativeEvent(json);" + NEWLINE +
                    "        });" + NEWLINE +
                    NEWLINE +
                    "        mraidinternal.showFacebookRequestDialog = function (params, callback) {" + NEWLINE +
                    "            // Save the callback." + NEWLINE +
                    "            var callbackId = nextCallbackId++;" + NEWLINE +
                    "            callbacks[callbackId] = callback;" + NEWLINE +
                    "            bridge.executeNativeCallWithScheme(" + NEWLINE +
                    "                'mraidinternal', 'showfacebookrequestdialog'," + NEWLINE +
                    "                'params', JSON.stringify(params)," + NEWLINE +
                    "                'callbackId', callbackId" + NEWLINE +
                    "            );" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "    }());" + NEWLINE +
                    "</script>";

}
