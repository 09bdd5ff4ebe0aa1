/*
 * Turns an ad page's calls into delegate calls and sends native answers back into the page as
 * events. The injected script builds window.mraid on top of window.mraidbridge, and each action
 * becomes a URL passed to the native interface, which MRAIDWebView hands to handleURL on the main
 * thread. handleURL splits the URL into scheme and lowercased host and dispatches to one of three
 * command handlers. Answers and state changes go back through evaluate as calls to mraidbridge
 * functions. mState mirrors the page's state and should only change through setState or fireReady,
 * because the close command reads it.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between an MRAID ad's script and the native side. {@link #JS} defines window.mraid
 * and window.mraidbridge in the page; the ad's calls come back as URLs
 * "scheme://command?name=value&amp;..." (schemes mraid, mraidext and mraidinternal), which
 * {@link #handleURL(String)} carries out through the delegate, and the native side answers by
 * firing events into the page.
 */
public class MRAIDBridge {
    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();

    /**
     * Name of the native object the page's script sends its calls to.
     */
    static final String NATIVE_INTERFACE = "mraidnative";

    /**
     * Every bridge opens this same preferences file, so a key stored through one web view is read
     * back through any other.
     */
    private static final String CACHE_SHARED_PREFS = "com.meldelix.sdk.mobileads.mraid.Cache";

    interface Scheme {
        String MRAID = "mraid";
        String EXT = "mraidext";
        String INTERNAL = "mraidinternal";
    }

    /**
     * These strings are sent to the page's setState and returned there by mraid.getState, so they
     * must match the MRAID names exactly.
     */
    interface State {
        String Loading = "loading";
        String Default = "default";
        String Expanded = "expanded";
        String Resized = "resized";
        String Hidden = "hidden";
    }

    private static final String NEWLINE = "\n";

    /**
     * The MRAID 1.0 script the ad's page runs before its own: window.mraid for the ad, and
     * window.mraidbridge, which the extension scripts use (executeNativeCallWithScheme,
     * addEventListener, fireErrorEvent), with stringify for their logging.
     */
    public static final String JS =
            "(function () {" + NEWLINE +
            "    if (window.mraidbridge) { return; }" + NEWLINE +
            "    var bridge = window.mraidbridge = {}, mraid = window.mraid = {}, listeners = {}," + NEWLINE +
            "        state = 'loading', placementType = 'inline', viewable = false, supports = {}," + NEWLINE +
            "        expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true}," + NEWLINE +
            "        resizeProperties = {};" + NEWLINE +
            "    window.stringify = function (o) { try { return JSON.stringify(o); } catch (e) { return String(o); } };" + NEWLINE +
            "    bridge.addEventListener = function (event, listener) {" + NEWLINE +
            "        (listeners[event] = listeners[event] || []).push(listener);" + NEWLINE +
            "    };" + NEWLINE +
            "    bridge.removeEventListener = function (event, listener) {" + NEWLINE +
            "        var l = listeners[event];" + NEWLINE +
            "        if (!l) { return; }" + NEWLINE +
            "        if (!listener) { delete listeners[event]; return; }" + NEWLINE +
            "        var i = l.indexOf(listener);" + NEWLINE +
            "        if (i >= 0) { l.splice(i, 1); }" + NEWLINE +
            "    };" + NEWLINE +
            "    bridge.fireEvent = function (event) {" + NEWLINE +
            "        var args = Array.prototype.slice.call(arguments, 1), l = (listeners[event] || []).slice();" + NEWLINE +
            "        for (var i = 0; i < l.length; i++) { l[i].apply(null, args); }" + NEWLINE +
            "    };" + NEWLINE +
            "    bridge.fireErrorEvent = function (message, action) { bridge.fireEvent('error', message, action); };" + NEWLINE +
            "    bridge.executeNativeCallWithScheme = function (scheme, command) {" + NEWLINE +
            "        var q = [];" + NEWLINE +
            "        for (var i = 2; i + 1 < arguments.length; i += 2) {" + NEWLINE +
            "            q.push(encodeURIComponent(arguments[i]) + '=' + encodeURIComponent(arguments[i + 1]));" + NEWLINE +
            "        }" + NEWLINE +
            "        window." + NATIVE_INTERFACE + ".execute(scheme + '://' + command + (q.length ? '?' + q.join('&') : ''));" + NEWLINE +
            "    };" + NEWLINE +
            "    bridge.setState = function (s) { state = s; bridge.fireEvent('stateChange', s); };" + NEWLINE +
            "    bridge.ready = function (p, s) {" + NEWLINE +
            "        placementType = p; supports = s; viewable = true;" + NEWLINE +
            "        bridge.setState('default');" + NEWLINE +
            "        bridge.fireEvent('viewableChange', true);" + NEWLINE +
            "        bridge.fireEvent('ready');" + NEWLINE +
            "    };" + NEWLINE +
            "    var call = function () { bridge.executeNativeCallWithScheme.apply(null, ['mraid'].concat(Array.prototype.slice.call(arguments))); };" + NEWLINE +
            "    mraid.getVersion = function () { return '1.0'; };" + NEWLINE +
            "    mraid.addEventListener = bridge.addEventListener;" + NEWLINE +
            "    mraid.removeEventListener = bridge.removeEventListener;" + NEWLINE +
            "    mraid.getState = function () { return state; };" + NEWLINE +
            "    mraid.getPlacementType = function () { return placementType; };" + NEWLINE +
            "    mraid.isViewable = function () { return viewable; };" + NEWLINE +
            "    mraid.supports = function (feature) { return !!supports[feature]; };" + NEWLINE +
            "    mraid.getExpandProperties = function () { return expandProperties; };" + NEWLINE +
            "    mraid.setExpandProperties = function (p) { for (var k in p) { expandProperties[k] = p[k]; } };" + NEWLINE +
            "    mraid.getResizeProperties = function () { return resizeProperties; };" + NEWLINE +
            "    mraid.setResizeProperties = function (p) { resizeProperties = p; };" + NEWLINE +
            "    mraid.close = function () { call('close'); };" + NEWLINE +
            "    mraid.open = function (url) { call('open', 'url', url); };" + NEWLINE +
            "    mraid.expand = function (url) { if (url) { call('expand', 'url', url); } else { call('expand'); } };" + NEWLINE +
            "    mraid.resize = function () { call('resize', 'params', JSON.stringify(resizeProperties)); };" + NEWLINE +
            "    mraid.useCustomClose = function (b) { expandProperties.useCustomClose = !!b; call('usecustomclose', 'useCustomClose', !!b); };" + NEWLINE +
            "    mraid.playVideo = function (url) { call('playvideo', 'url', url); };" + NEWLINE +
            "}());";

    private final MRAIDWebView mWebView;
    private final MRAIDDelegate mDelegate;
    /**
     * Starts as loading, like the script's own state; fireReady moves it to default without
     * calling setState, because the page's ready sets its own state.
     */
    private String mState = State.Loading;

    MRAIDBridge(MRAIDWebView webView, MRAIDDelegate delegate) {
        mWebView = webView;
        mDelegate = delegate;
    }

    /**
     * The script inside an HTML script element.
     */
    static String scriptBody(String scriptElement) {
        // indexOf gives -1 when there is no '>', so start becomes 0 and the whole text is kept;
        // otherwise the opening tag and its attributes are dropped.
        int start = scriptElement.indexOf('>') + 1;
        int end = scriptElement.lastIndexOf("</script>");
        // When there is no closing tag, end is -1, which is below start, so the text runs to the
        // end; "<script>a()</script>" gives start 8 and end 11, which yields "a()".
        return scriptElement.substring(start, end < start ? scriptElement.length() : end);
    }

    /**
     * Carries out an ad's call. Returns false when the URL is no bridge call, so it is loaded as
     * usual.
     */
    public boolean handleURL(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String command = uri.getHost();
        // An opaque URL such as "mraid:close" has no host, so it is treated as ordinary
        // navigation.
        if (command == null) {
            return false;
        }
        if (Scheme.MRAID.equals(scheme)) {
            handleMRAIDCommand(command.toLowerCase(), uri);
        } else if (Scheme.EXT.equals(scheme)) {
            handleExtCommand(command.toLowerCase(), uri);
        } else if (Scheme.INTERNAL.equals(scheme)) {
            if (mWebView.isMRAIDInternalEnabled()) {
                handleInternalCommand(command.toLowerCase(), uri);
            } else {
                // The URL is still consumed (true is returned), so the web view does not navigate
                // to it; the page gets an error event instead.
                fireErrorEvent("internal features are not enabled", command);
            }
        } else {
            return false;
        }
        return true;
    }

    private void handleMRAIDCommand(String command, Uri uri) {
        if ("close".equals(command)) {
            // Closing an expanded or resized ad only collapses it back to default; in any other
            // state the delegate closes the whole ad.
            if (State.Expanded.equals(mState) || State.Resized.equals(mState)) {
                mDelegate.collapse(mWebView);
                setState(State.Default);
            } else {
                mDelegate.close(mWebView);
            }
        } else if ("open".equals(command)) {
            mDelegate.openURL(mWebView, uri.getQueryParameter("url"));
        } else if ("expand".equals(command)) {
            String url = uri.getQueryParameter("url");
            // A URL opens a separate creative, and this view's state stays as it was.
            if (url != null) {
                mDelegate.openMRAID(mWebView, url);
            } else if (mDelegate.expand(mWebView)) {
                setState(State.Expanded);
            } else {
                fireErrorEvent("expand is not supported", "expand");
            }
        } else if ("resize".equals(command)) {
            // parseJSON never returns null, so the delegate gets an empty object when params are
            // missing or unreadable.
            JSONObject params = parseJSON(uri.getQueryParameter("params"));
            if (mDelegate.resize(mWebView, params, this)) {
                setState(State.Resized);
            } else {
                fireErrorEvent("resize is not supported", "resize");
            }
        } else if ("usecustomclose".equals(command)) {
            // parseBoolean is true only for "true" in any case, so a missing value means false.
            mDelegate.useCustomClose(mWebView, Boolean.parseBoolean(uri.getQueryParameter("useCustomClose")));
        } else if ("playvideo".equals(command)) {
            // The callback can report a failure later, after playback has started.
            boolean playing = mDelegate.playVideo(mWebView, uri.getQueryParameter("url"), new MRAIDDelegate.PlayVideoCallback() {
                @Override
                public void onComplete(boolean success, String errorMessage) {
                    if (!success) {
                        fireErrorEvent(errorMessage, "playVideo");
                    }
                }
            });
            // According to MRAIDDelegate, the callback is not called when playVideo returns false,
            // so the page gets only this one error.
            if (!playing) {
                fireErrorEvent("video cannot be played", "playVideo");
            }
        } else {
            fireErrorEvent("unknown command", command);
        }
    }

    private void handleExtCommand(String command, Uri uri) {
        if ("credit".equals(command)) {
            mDelegate.credit(mWebView, uri.getQueryParameter("payload"), uri.getQueryParameter("signature"));
        } else if ("report".equals(command)) {
            mDelegate.report(mWebView, uri.getQueryParameter("type"), parseJSON(uri.getQueryParameter("params")));
        } else if ("toast".equals(command)) {
            // A missing or non-numeric duration becomes 0, which is Toast.LENGTH_SHORT.
            mDelegate.toast(mWebView, uri.getQueryParameter("message"), parseInt(uri.getQueryParameter("duration")));
        } else if ("proceed".equals(command)) {
            mDelegate.proceed(mWebView);
        } else if ("finish".equals(command)) {
            // Unlike the mraid close command, finish closes the whole ad in any state.
            mDelegate.close(mWebView);
        } else if ("failedtostart".equals(command)) {
            // onContentFailed reports the failure only if the delegate has not yet heard that the
            // content loaded.
            mWebView.onContentFailed();
        } else if ("start".equals(command)) {
            Log.d(LOG_TAG, "ad started");
        } else {
            fireErrorEvent("unknown command", command);
        }
    }

    private void handleInternalCommand(String command, Uri uri) {
        SharedPreferences cache = mWebView.getContext().getSharedPreferences(CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
        String key = uri.getQueryParameter("key");
        if ("cacheget".equals(command)) {
            // The value comes back as an event tagged with the page's callbackId; a key that is
            // not stored is answered with JSON null.
            fireCallbackEvent("cacheGetCompletedEvent", uri.getQueryParameter("callbackId"), cache.getString(key, null));
        } else if ("cacheset".equals(command)) {
            // apply updates the in-memory map at once, so a cacheget that follows sees the value.
            // A missing value puts null, which removes the key.
            cache.edit().putString(key, uri.getQueryParameter("value")).apply();
        } else if ("cacheremove".equals(command)) {
            cache.edit().remove(key).apply();
        } else if ("showfacebookrequestdialog".equals(command)) {
            final String callbackId = uri.getQueryParameter("callbackId");
            Map<String, String> params = new HashMap<String, String>();
            JSONObject json = parseJSON(uri.getQueryParameter("params"));
            // Each value is read with optString, so numbers and nested objects reach the delegate
            // as their text.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                params.put(name, json.optString(name));
            }
            boolean shown = mDelegate.showFacebookRequestDialog(params, new MRAIDDelegate.FacebookRequestDialogCallback() {
                @Override
                public void onComplete(JSONObject data) {
                    fireCallbackEvent("showFacebookRequestDialogCompleted", callbackId, data);
                }
            });
            // A dialog that cannot be shown is answered like a cancelled one, with null data, so
            // the page's callback still fires.
            if (!shown) {
                fireCallbackEvent("showFacebookRequestDialogCompleted", callbackId, null);
            }
        } else {
            fireErrorEvent("unknown command", command);
        }
    }

    /**
     * Missing or unreadable parameters give an empty object; only unreadable ones are logged, e.g.
     * params=abc.
     */
    private static JSONObject parseJSON(String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Unreadable parameters " + json);
            }
        }
        return new JSONObject();
    }

    /**
     * parseInt also throws NumberFormatException for null and for values beyond the int range, so
     * "12a", a missing value and "99999999999" all give 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String getState() {
        return mState;
    }

    /**
     * Tells the ad it is ready: its placement type and what it may use.
     */
    void fireReady(MRAIDWebView.PlacementType placementType, MRAIDSupportedFeatures features) {
        mState = State.Default;
        // With null features the page gets {}, so mraid.supports answers false for every feature.
        // The page's ready sets its state to default and fires stateChange, viewableChange and
        // ready, in that order.
        evaluate("window.mraidbridge.ready(" + JSONObject.quote(placementType.getKey()) + ", "
                + (features != null ? features.toJSON() : new JSONObject()) + ");");
    }

    public void setState(String state) {
        // The native copy changes first; both copies must agree, because close picks collapse or
        // close from mState.
        mState = state;
        evaluate("window.mraidbridge.setState(" + JSONObject.quote(state) + ");");
    }

    /**
     * Fires an event into the page; arg is passed to the listeners as it is written in JSON.
     */
    public void fireEvent(String event, Object arg) {
        // Strings are quoted here because JSONObject.wrap returns a String unchanged, which would
        // be written as raw script; "hi" becomes "\"hi\"". A null arg is wrapped as
        // JSONObject.NULL and written as null.
        String value = arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(JSONObject.wrap(arg));
        evaluate("window.mraidbridge.fireEvent(" + JSONObject.quote(event) + ", " + value + ");");
    }

    public void fireErrorEvent(String message, String action) {
        evaluate("window.mraidbridge.fireErrorEvent(" + JSONObject.quote(message) + ", " + JSONObject.quote(action) + ");");
    }

    private void fireCallbackEvent(String event, String callbackId, Object data) {
        JSONObject json = new JSONObject();
        try {
            // The id is sent as a number, and a non-numeric id becomes 0; for example "7" gives
            // {"callbackId":7,"data":...}.
            json.put("callbackId", callbackId != null ? parseInt(callbackId) : JSONObject.NULL);
            json.put("data", data != null ? data : JSONObject.NULL);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Could not answer " + event, e);
        }
        // The event is fired even if a put failed, carrying whatever was put.
        fireEvent(event, json);
    }

    private void evaluate(String script) {
        // evaluateJavascript must run on the web view's UI thread, so every method that fires into
        // the page needs that thread. The script's result is not used.
        mWebView.evaluateJavascript(script, null);
    }
}
