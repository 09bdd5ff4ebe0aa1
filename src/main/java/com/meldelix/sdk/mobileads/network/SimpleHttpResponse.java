/*
 * Holds one HTTP outcome: a status code, a status message and body bytes. readResponse builds it
 * from an HttpURLConnection by reading the code, then the message, then the whole body,
 * decompressing gzip when the server says so. Outcomes that aren't server replies, such as
 * exceptions, use status -1 and a null body. The body accessors decode the bytes to a String or
 * JSONObject on demand and pass null through when there is no body.
 */
package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleHttpResponse {

    private static final String LOG_TAG = SimpleHttpResponse.class.getSimpleName();

    protected static InputStream getResponseInputStream(URLConnection urlConnection) throws IOException {
        // The choice rests only on the Content-Encoding header, compared case-insensitively. A
        // missing header gives null, which equalsIgnoreCase treats as not gzip.
        boolean isGzipped = "gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"));
        return isGzipped
                ? new GZIPInputStream(urlConnection.getInputStream())
                : urlConnection.getInputStream();
    }

    public static byte[] readBody(URLConnection urlConnection) throws IOException {
        // The stream is closed in finally even when reading fails, and the IOException still
        // reaches the caller.
        InputStream inputStream = new BufferedInputStream(getResponseInputStream(urlConnection));
        try {
            return readInputStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public static int readCode(HttpURLConnection urlConnection) {
        // falls back to 401 if the code can't be read
        int code = 401;
        try {
            code = urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
        }
        return code;
    }

    protected static byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads 1 KB at a time until read returns -1. For example, a 2500-byte body arrives in
        // chunks of at most 1024, 1024 and 452 bytes.
        byte[] chunk = new byte[1024];
        int len;
        while ((len = inputStream.read(chunk)) >= 0) {
            byteArrayOutputStream.write(chunk, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null when the message can't be read or the server sent none.
     */
    public static String readMessage(HttpURLConnection urlConnection) {
        String msg = null;
        try {
            msg = urlConnection.getResponseMessage();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
        }
        return msg;
    }

    /**
     * A failure reading the code or message is logged and replaced, while a body read failure
     * propagates to the caller.
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException {
        int code = readCode(urlConnection);
        String message = readMessage(urlConnection);
        byte[] body = readBody(urlConnection);

        return new SimpleHttpResponse(code, message, body);
    }

    private final byte[] mBody;
    private final int mStatusCode;
    private final String mStatusMessage;

    public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mBody = body;
    }

    /**
     * The message is e.getMessage(), which is null for exceptions created without one.
     */
    public SimpleHttpResponse(Exception e) {
        this(e.getMessage());
    }

    public SimpleHttpResponse(String statusMessage) {
        this(-1, statusMessage, null);
    }

    public byte[] getBody() {
        return mBody;
    }

    /**
     * Returns null when there is no body; text that isn't a JSON object throws JSONException.
     */
    public JSONObject getBodyAsJSONObject(String charset) throws JSONException, UnsupportedEncodingException {
        String jsonStr = getBodyAsString(charset);
        if (jsonStr == null) {
            return null;
        }
        return new JSONObject(jsonStr);
    }

    /**
     * Decodes with the platform default charset.
     */
    public String getBodyAsString() {
        return mBody == null
                ? null
                : new String(mBody);
    }

    public String getBodyAsString(String charset) throws UnsupportedEncodingException {
        return mBody == null
                ? null
                : new String(mBody, charset);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
