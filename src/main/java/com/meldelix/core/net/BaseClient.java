package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * An abstract class used to represent a basic functionality for various types of client
 * implementations.
 *
 * This class implements the Observer interface to respond to network state changes allowing
 * clients to establish their own on data be sending mechanism. This abstract class provides a
 * queuing mechanism for requests.
 */
public abstract class BaseClient implements Observer, ClientDispatchHandler {

    private static final String LOG_TAG = "BaseClient";
    
    /**
     * The per-client limit passed to the connection manager on every flush. setQueueSize changes
     * it for later flushes only.
     */
    private int             MAX_QUEUE_SIZE      = 10;
    private String          mBaseUrl;
    private String          mClientName;
    private ConnectionManager mConnectionManager= ConnectionManager.INSTANCE;
    private boolean         mIsWifiOnly         = false;
    private Map<String, String> mHeaders;

    /**
     * Every client shares the ConnectionManager singleton. It is initialised with the application
     * context on each construction and registers this client for network-change updates.
     */
    public BaseClient(Context context) {
        mHeaders = new HashMap<String, String>();

        // Checked after the header map is created, so a null context still fails before any
        // registration happens.
        if (context == null) {
            throw new IllegalArgumentException("Context required for ZNet client");
        }
        
        mConnectionManager.init(context.getApplicationContext());
        mConnectionManager.addObserver(this);
        
        // The concrete class name identifies this client's requests when counting them. Two
        // instances of one subclass share a count.
        mClientName = getClass().getName();
        
        Log.i(LOG_TAG, "New client created, name: " + mClientName);
    }

    
    
    public void addHeader(String name, String value) {
        // A null name or value is dropped with a warning instead of being stored.
        if (name != null && value != null) {
            mHeaders.put(name, value);
        }
        else {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        }
    }

    public String getHeaderValue(String name) {
        return mHeaders.get(name);
    }

    /**
     * Returns an array copy of the current names; later header changes do not affect it.
     */
    public Object[] getHeaderKeys() {
        return mHeaders.keySet().toArray();
    }
    
    public int getHeaderCount() {
        return mHeaders.size();
    }



    /**
     * Sets the base url which also represents the host.
     * <P>
     * <I>The base url must be of the form:</I>
     * <P>
     * <B>protocol://host</B>
     * <P>
     * <I>eg:</I>
     * <PRE>
     *     http://api.service.example
     * </PRE>
     *
     * @param urlString The base url as stated above.
     */
    public void setBaseUrl(String urlString) {
        mBaseUrl = urlString;
    }

    /**
     * Returns the base url set for this client.
     *
     * @return The base url.
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    
    
    
    public void enableWifiOnly() {
        mIsWifiOnly = true;
    }
    
    public void disableWifiOnly() {
        mIsWifiOnly = false;
    }
    
    public boolean isWifiOnly() {
        return mIsWifiOnly;
    }

    

    /**
     * Sets the queue size which is used to determine how many network requests are performed
     * at any one time.
     *
     * @param queueSize The number of requests that execute simultaneously.
     */
    public synchronized void setQueueSize(int queueSize) {
        MAX_QUEUE_SIZE = queueSize;
    }
    
    /**
     * Gets the current size of the queue which is used to determine how many network requests are
     * performed at any one time.
     *
     * @return The number of requests that execute simultaneously.
     */
    public synchronized int getQueueSize() {
        return MAX_QUEUE_SIZE;
    }

    /**
     * This method is used to hand a request to the connection manager for execution.
     *
     * @param request The request to execute.
     */
    public void addRequestToQueue(BaseRequest<?> request) {
        // The connection manager decides when the request runs. This client is passed in as its
        // dispatch handler.
        mConnectionManager.executeRequest(request, this);
    }

    
    public int getRequestCount() {
        return mConnectionManager.getRequestCount(mClientName);
    }
    
    
    
    /**
     * This method is invoked when the network connection state changes or if network connections
     * are being refreshed; it flushes the queue.
     */
    public synchronized void update(Observable observable, Object data) {
        // Only updates from ConnectionManager trigger a flush; other observables are ignored.
        if (observable instanceof ConnectionManager) {
            flush();
            Log.i(LOG_TAG, "responding to observable update");
        }
    }

    public void flush() {
        // The queue limit and Wi-Fi-only flag are read at each flush. The current time is passed
        // along with them.
        mConnectionManager.executeRequestQueue(this, MAX_QUEUE_SIZE, mIsWifiOnly, System.currentTimeMillis());
    }
}
