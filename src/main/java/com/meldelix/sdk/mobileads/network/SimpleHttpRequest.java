/*
 * Performs a single HTTP request over HttpURLConnection and turns the outcome into a
 * SimpleHttpResponse. It runs either on the calling thread through executeSynchronously, or on an
 * Executor inside an AsyncExecutionBlock that is given the CompletionBlock. URL, method, body,
 * content type and timeouts are set before execution, and mIsStarted, checked under the object's
 * lock, lets a request object run only once. cancel sets a flag that executeSynchronously checks
 * between opening, connecting, writing and reading. Cancellation and any caught exception both
 * come back as a response with status -1 rather than being thrown.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * A simple Java only HTTP library.
 * <p/>
 * It is a simple way to add some encapsulated timeout/etc logic. It handles gzip content. Simple cancel
 * and CompletionBlock logic is implemented.
 * <p/>
 * It sends and receives byte[], so the developer is in control of the encoding type for both.
 * <p/>
 * executeSynchronously() call is run in the calling thread context.
 */
public class SimpleHttpRequest {

    private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();

    /**
     * String constants for the verbs passed to setRequestMethod. mMethod is a plain String, so
     * other values are accepted; HttpURLConnection rejects unknown ones with ProtocolException,
     * which ends up as an exception response.
     */
    public interface HttpMethod {
        public String DELETE = "DELETE";
        public String GET = "GET";
        public String POST = "POST";
        public String PUT = "PUT";
    }

    /**
     * Cancelled outcomes carry status -1 and the message "Cancelled", so callers tell them apart
     * from server replies by the status code.
     */
    protected static SimpleHttpResponse createCancelledResponse() {
        return new SimpleHttpResponse("Cancelled");
    }

    /**
     * Returns true only when an active network exists and reports connected; a null NetworkInfo,
     * as when no network is up, gives false.
     */
    public static boolean isDataNetworkConnected(Context context) {
        final ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 10 s to connect and 30 s per
     * read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;
    private byte[] mBody;
    private String mContentType;
    private boolean mIsCancelled = false;
    private boolean mIsStarted = false;
    private String mMethod;
    private String mURL;

    /**
     * If using this constructor, you will then need to call setBody() if needed, before calling execute().
     */
    public SimpleHttpRequest(String url, String method) {
        this(url, method, null, null);
    }

    public SimpleHttpRequest(String url, String method, byte[] body, String contentType) {
        mURL = url;
        mMethod = method;
        mBody = body;
        mContentType = contentType;
    }

    /**
     * Tell any running request to cancel itself.
     */
    public synchronized void cancel() {
        mIsCancelled = true;
    }

    public void execute(CompletionBlock<SimpleHttpResponse> completionBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }

    /**
     * Returns at once; executeSynchronously runs on an executor thread, and its response is
     * returned from the block's execute().
     */
    public void execute(Executor executor, CompletionBlock<SimpleHttpResponse> completionBlock) {
        executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {
             @Override
             protected SimpleHttpResponse execute() {
                 return SimpleHttpRequest.this.executeSynchronously();
             }
         });
    }

    /**
     * Execute the HTTP request.
     *
     * @return SimpleHttpResponse. checkout {@link SimpleHttpResponse#getStatusCode()}
     * for http status code or on unexpected error.
     */
    public SimpleHttpResponse executeSynchronously() {
        // subsequent calls to a request are ignored, a request can only be executed once
        synchronized (this) {
            // Cancel before start wins: the request never opens a connection and mIsStarted stays
            // false.
            if (mIsCancelled) {
                return createCancelledResponse();
            }
            // A second call gets status -1 with message "AlreadyStarted" instead of running the
            // request again.
            if (mIsStarted) {
                return new SimpleHttpResponse("AlreadyStarted");
            }
            mIsStarted = true;
        }

        SimpleHttpResponse simpleHttpResponse;

        HttpURLConnection urlConnection = null;
        byte[] body = mBody;
        try {
            // Output is enabled only for a non-null body; an empty array still counts as a body
            // and is sent with Content-Length 0.
            boolean hasBody = body != null;
            URL url = new URL(mURL);
            urlConnection = (HttpURLConnection)url.openConnection();
            // openConnection doesn't contact the server yet, so stopping here is cheap; disconnect
            // in finally still runs.
            if (mIsCancelled) {
                return createCancelledResponse();
            }
            // Configure HttpURLConnection
            urlConnection.setDoOutput(hasBody);
            urlConnection.setDoInput(true); // redundant to set this, but set to be explicit
            urlConnection.setRequestMethod(mMethod);
            urlConnection.setConnectTimeout(mConnectionTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            // Because gzip is requested, the reply must be decompressed, which
            // getResponseInputStream does when Content-Encoding says gzip.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            if (hasBody) {
                urlConnection.setRequestProperty("Content-Length", String.valueOf(mBody.length));
                if (!TextUtils.isEmpty(mContentType)) {
                    urlConnection.setRequestProperty("Content-Type", mContentType);
                }
            }

            // All request properties must be set before connect, because setting them afterwards
            // throws IllegalStateException.
            urlConnection.connect();
            if (mIsCancelled) {
                return createCancelledResponse();
            }
            if (hasBody) {
                // The buffered stream must be closed to flush the bytes to the connection. A close
                // failure is only logged, so the response is still read.
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                try {
                    out.write(mBody);
                } finally {
                    try { out.close(); } catch (IOException e) { Log.w(LOG_TAG, "Exception closing HTTP outputstream to "+ mURL, e); }
                }
            }
            // This is the last check: once readResponse starts, cancel no longer affects this
            // call.
            if (mIsCancelled) {
                return createCancelledResponse();
            }
            // Get the Response
            simpleHttpResponse = SimpleHttpResponse.readResponse(urlConnection);
        } catch (Exception e) {
            // Any exception, including a malformed URL, ends here, so the method doesn't throw;
            // the response carries status -1 and e.getMessage(), which may be null.
            Log.w(LOG_TAG, "Exception executing HTTP request to "+ mURL, e);
            simpleHttpResponse = new SimpleHttpResponse(e);
        } finally {
            // disconnect runs on every path, including the early cancel returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return simpleHttpResponse;
    }

    public byte[] getBody() {
        return mBody;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getMethod() {
        return mMethod;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public String getURL() {
        return mURL;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * The array is kept by reference, not copied.
     */
    public void setBody(byte[] body, String contentType) {
        mBody = body;
        mContentType = contentType;
    }

    /**
     * Zero is accepted and means no timeout to HttpURLConnection; negatives throw here.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mConnectionTimeout = connectionTimeout;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setReadTimeout(int readTimeout) {
        if (readTimeout < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mReadTimeout = readTimeout;
    }

    public void setURL(String URL) {
        mURL = URL;
    }
}
