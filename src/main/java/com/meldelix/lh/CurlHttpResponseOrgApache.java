package com.meldelix.lh;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.message.BasicHttpResponse;

/**
 * The HTTP response NetworkManagerOrgApache builds from a curl answer: status code and reason are set once
 * the answer is in, the body as its entity. Until then the status is 0 with no reason.
 */
public class CurlHttpResponseOrgApache extends BasicHttpResponse {

    public CurlHttpResponseOrgApache() {
        super(HttpVersion.HTTP_1_1, 0, "");
    }

    public void setStatusLineParameters(int code, String reason) {
        setStatusLine(HttpVersion.HTTP_1_1, code, reason);
    }
}
