/*
 * Sends one-way GET pings to a fixed list of tracking URLs. Both constructors copy the URLs into a
 * private list along with a log tag. requestUrls then queues a single task on the shared pool that
 * visits each URL in order, reads the response to its end, and logs either the final address or
 * the error. Failures are caught per URL, so one bad URL does not stop the ones after it.
 */
package com.meldelix.sdk.mobileads.util;

import android.os.Build;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A series of tracking URLs.
 * All URLs have the same timeout and read timeout values (currently hardcoded
 * in requestUrls).
 *
 */
public class TrackingUrlList {
    private final String mLogTag;
    private final List<String> mUrls;

    public TrackingUrlList(final String url, final String logTag) {
        mUrls = new ArrayList<String>(1);
        mUrls.add(url);

        mLogTag = logTag;
    }

    public TrackingUrlList(final List<String> urls, final String logTag) {
        // Copying the caller's list means later changes to that list do not change which URLs are
        // pinged.
        mUrls = new ArrayList<String>(urls);
        mLogTag = logTag;
    }

    private static void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive below API level 8.
        if (Build.VERSION.SDK_INT < 8) {
            // This system property applies to the whole process, so it turns off keep-alive for
            // every HttpURLConnection in the app, not only for these pings.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Submits a network request for each tracking URL.
     */
    public void requestUrls() {
        // This runs on the calling thread before the task is queued, so the property is already
        // set when any connection opens.
        disableConnectionReuseIfNecessary();

        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream urlStream = null;
                for (String url : mUrls) {
                    try {
                        URL urlObj = new URL(url);
                        urlConnection = (HttpURLConnection) urlObj.openConnection();
                        // These two timeouts limit how long one slow URL can hold up the rest of
                        // the list, since all URLs share one background task.
                        urlConnection.setConnectTimeout(10 * 1000); // 10 seconds
                        urlConnection.setReadTimeout(5 * 1000); // 5 seconds
                        urlConnection.connect();

                        // The body is read until the stream ends and its contents are thrown away;
                        // only the fact that the request completed matters.
                        urlStream = new BufferedInputStream(urlConnection.getInputStream());
                        byte[] buffer = new byte[8192];
                        while (urlStream.read(buffer) != -1) {
                            urlStream.read(buffer);
                        }

                        // After redirects are followed, getURL returns the final address, so a
                        // value that differs from the requested URL is logged as url -->
                        // resultUrl.
                        String resultUrl = urlConnection.getURL().toString();
                        if (AdLog.isEnabled()) {
                            AdLog.v(mLogTag, "Pinged tracking URL " + url +
                                    (!resultUrl.equals(url) ? " --> " + resultUrl : ""));
                        }
                    } catch (Exception exception) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(mLogTag, String.format("Could not ping tracking URL %s: %s",
                                    url, exception.getMessage()));
                        }
                    } finally {
                        if (urlStream != null) {
                            try {
                                urlStream.close();
                            } catch (IOException exception) {
                                // do nothing
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        });
    }
}
