/*
 * Builds a form body one pair at a time. append returns the form itself so calls can chain, and
 * getBytes or toString read the text built so far.
 */
package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An application/x-www-form-urlencoded body: name=value pairs joined with '&amp;', UTF-8 encoded.
 */
public class URLEncodedForm {
    private static final String CHARSET = "UTF-8";

    private final StringBuilder mForm = new StringBuilder();

    public URLEncodedForm append(String name, String value) throws UnsupportedEncodingException {
        if (mForm.length() > 0) {
            mForm.append('&');
        }
        // URLEncoder turns a space into '+' and '&' into %26, so append("a b", "x&y") adds
        // a+b=x%26y.
        mForm.append(URLEncoder.encode(name, CHARSET));
        mForm.append('=');
        mForm.append(URLEncoder.encode(value, CHARSET));
        return this;
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        return mForm.toString().getBytes(CHARSET);
    }

    @Override
    public String toString() {
        return mForm.toString();
    }
}
