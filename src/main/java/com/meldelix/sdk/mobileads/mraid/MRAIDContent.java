package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * What an {@link MRAIDWebView} shows: a URL to load, or HTML with the base URL its relative
 * references resolve against.
 */
public class MRAIDContent {
    /**
     * The payload type of content whose payload is a URL; any other payload is HTML.
     */
    public static final String PAYLOAD_TYPE_URL = "url";

    private final String mURL;
    private final String mBaseURL;
    private final String mHTML;

    /**
     * Either url or html is set. The context is the one the content will be shown in; plain
     * content needs nothing from it.
     */
    public MRAIDContent(String url, String baseUrl, String html, Context context) {
        mURL = url;
        mBaseURL = baseUrl;
        mHTML = html;
    }

    /**
     * A payload type of "url", in any letter case, makes the payload the URL to load, and only
     * then is the payload base URL kept. Any other type, null included, makes the payload HTML
     * with no base URL.
     */
    public static MRAIDContent createFromAdContent(AdContent adContent, Context context) {
        if (PAYLOAD_TYPE_URL.equalsIgnoreCase(adContent.getPayloadType())) {
            return new MRAIDContent(adContent.getPayload(), adContent.getPayloadBaseUrl(), null, context);
        }
        return new MRAIDContent(null, null, adContent.getPayload(), context);
    }

    public String getURL() {
        return mURL;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    public String getHTML() {
        return mHTML;
    }
}
