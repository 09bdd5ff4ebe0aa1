/*
 * Holds, as one Java string, a script block that defines window.mraid_ext, the set of functions ad
 * content calls to report start, credit, finish, toast, report, failed-to-start and proceed events
 * to native code. Each function passes its action through
 * window.mraidbridge.executeNativeCallWithScheme with the scheme 'mraidext', followed by
 * alternating name and value arguments. The functions look up window.mraidbridge only when called,
 * so the bridge must exist by then but not at load time. The string carries its own script tags,
 * so it can be inserted into HTML as it is.
 */
package com.meldelix.sdk.mobileads.resource;

/**
 * MRAID javascript endpoint
 * Note: MRAID must be declared globally prior to calling any method that uses its functionality.
 */
public class MRAIDExternalJavascript {

    /**
     * Joins the script lines so the generated script keeps its line breaks, which it needs because
     * its // line comments would otherwise swallow all the code after them.
     */
    private static final String NEWLINE = "\n";

    /**
     * The wrapping function runs once on load, and only mraid_ext becomes global. credit sends
     * payload and signature only when data has both. For example, credit({payload: 'p', signature:
     * 's'}) sends both pairs, while credit() or credit({payload: 'p'}) sends a bare 'credit'.
     * report sends params as JSON text only when it is a non-null object, so report('click', {a:
     * 1}) sends type 'click' and params '{"a":1}'. Any other params goes to fireErrorEvent. toast
     * passes message and duration unchanged. failedToStart uses the lowercase action name
     * 'failedtostart'.
     */
    public static final String JS =
            "<script type=\"text/javascript\">" + NEWLINE +
                    "    console.log(\"Loading mraidext.js\");" + NEWLINE +
                    NEWLINE +
                    "    (function () {" + NEWLINE +
                    "        // Root bridge object handler" + NEWLINE +
                    "        var mraidext = window.mraid_ext = {};" + NEWLINE +
                    NEWLINE +
                    "        //////////////////////////////////////////////////////////////////////////////////////////////////" + NEWLINE +
                    "        mraidext.start = function () {" + NEWLINE +
                    "            console.log(\"Firing start event!\");" + NEWLINE +
                    "            window.mraidbridge.executeNativeCallWithScheme('mraidext', 'start');" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidext.credit = function (data) {" + NEWLINE +
                    "            console.log(\"mraidext.credit\");" + NEWLINE +
                    "            console.log(\"firing credit event! with data: \" + stringify(data));" + NEWLINE +
                    "            var call = \"mraidext://credit\";" + NEWLINE +
                    NEWLINE +
                    "            if (data && data.payload && data.signature) {" + NEWLINE +
                    "                window.mraidbridge.executeNativeCallWithScheme('mraidext', 'credit', 'payload', data.payload, 'signature', data.signature);" + NEWLINE +
                    "            } else {" + NEWLINE +
                    "                window.mraidbridge.executeNativeCallWithScheme('mraidext', 'credit');" + NEWLINE +
                    "            }" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidext.finish = function () {" + NEWLINE +
                    "            console.log(\"firing finish event!\");" + NEWLINE +
                    "            window.mraidbridge.executeNativeCallWithScheme('mraidext', 'finish');" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidext.toast = function (message, duration) {" + NEWLINE +
                    "            console.log(\"mraidext.toast\");" + NEWLINE +
                    "            window.mraidbridge.executeNativeCallWithScheme('mraidext', 'toast', 'message', message, 'duration', duration);" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidext.report = function (type, params) {" + NEWLINE +
                    "            console.log(\"mraidext.report - \" + type);" + NEWLINE +
                    "            if (params != null && (typeof params === 'object')) {" + NEWLINE +
                    "                window.mraidbridge.executeNativeCallWithScheme('mraidext', 'report', 'type', type, 'params', JSON.stringify(params));" + NEWLINE +
                    "            } else {" + NEWLINE +
                    "                window.mraidbridge.fireErrorEvent('params expected to be object, actual type ' + paramsType, 'mraidext.report');" + NEWLINE +
                    "            }" + NEWLINE +
                    "        };" + NEWLINE +
                    "       " + NEWLINE +
                    "        mraidext.failedToStart = function () {" + NEWLINE +
                    "            console.log(\"Firing failed to start event!\");" + NEWLINE +
                    "            window.mraidbridge.executeNativeCallWithScheme('mraidext', 'failedtostart');" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "        mraidext.proceed = function () {" + NEWLINE +
                    "            console.log(\"mraidext.proceed\");" + NEWLINE +
                    "            window.mraidbridge.executeNativeCallWithScheme('mraidext', 'proceed');" + NEWLINE +
                    "        };" + NEWLINE +
                    NEWLINE +
                    "    }());" + NEWLINE +
                    "</script>";

}
