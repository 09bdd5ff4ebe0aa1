package com.meldelix.core.net.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a ResponseListener to bridge the response to the C++ 
 * network module
 */
public class ZNetResponseListener implements ResponseListener<ZNetResponse> {
	
	private Handler mMainThreadHandler;
	
	private static final String LOG_TAG = "ZDKZNetResponseListener"; 
	
	private int mCode = -1;
	private String mMessage = ""; 
	private byte[] mResponse = null;
	private Map<String, String> mResponseHeaders = new HashMap<String, String>();
	private String mResponsePath = null;
	private long mResponsePointer = 0;
	private boolean mReadFailed = false;
	
	public ZNetResponseListener(Context androidContext){
		this.mMainThreadHandler = new Handler(androidContext.getMainLooper());
	}
	
	/**
	 * Gets response code.
	 * 
	 * @return the response code
	 */
	public int getResponseCode() {
		return mCode;
	}
	
	/**
	 * Gets response message.
	 * 
	 * @return the response message
	 */
	public String getResponseMessage() {
		return mMessage;
	}
	
	/**
	 * Gets response body.
	 * 
	 * @return the response body
	 */	
	public byte[] getResponseBody() {
		return mResponse;
	}
	
	/**
	 * Gets response header count.
	 * 
	 * @return the response header count
	 */
	public int getResponseHeaderCount() {
		return mResponseHeaders.size();
	}
	
	/**
	 * Gets list of response header keys.
	 * 
	 * @return the response header keys
	 */
	public Object[] getResponseHeaderKeys() {
		return mResponseHeaders.keySet().toArray();
	}
	
	/**
	 * Gets the value of the specified response header.
	 * 
	 * @param key String of the response header key
	 * @return the response header value
	 */
	public String getResponseHeader(String key) {
		if(key != null) {
			return mResponseHeaders.get(key);
		}
		return null;
	}
	
	public String getResponsePath() {
		return mResponsePath;
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, ZNetResponse response) {
    	mCode = statusCode;
    	mResponsePath = response.getStreamingPath();
        // The path must be set before reading, because readResponse picks between file and memory
        // output from mResponsePath.
        mResponse = this.readResponse(response.getContent());
        
        // Headers go into a map keyed by name, so a repeated header keeps only its last value.
        for (final Header header : headers) {
        	mResponseHeaders.put(header.getName(), header.getValue());
        }
        
        // When the body went to a file, mResponse is null and the size reported is 0.
        final int contentLength = (mResponse != null ? mResponse.length : 0);
        final boolean readOk = !mReadFailed;
        // notify the network loop
        mMainThreadHandler.post(new Runnable() {
        	public void run() {
        		notifyComplete(mResponsePointer,readOk, contentLength);
        	}
        });
	}

	@Override
	public void onError(int errorCode, String errorMessage, ZNetResponse response) {
    	mCode = errorCode;
    	mMessage = errorMessage;
    	// The path is not updated on error, so an error body goes to the path left by an earlier
    	// success, or to memory if there was none.
    	this.mResponse = this.readResponse(response != null ? response.getContent() : null);
        // notify the network loop
        mMainThreadHandler.post(new Runnable() {
        	public void run() {
        		notifyComplete(mResponsePointer,false, 0);
        	}
        });
        	
	}

	private byte[] readResponse(HttpEntity httpEntity) { 
        mReadFailed = false;
        if (httpEntity == null) {
            return null;
        }

        byte[] response = null;
        InputStream is = null;
        
        OutputStream os = null; 

        try {
            is = httpEntity.getContent();
            if (is != null) {
            	// The missing parent directories are created first so opening the file does not
            	// fail.
            	if(mResponsePath != null) {
            		// make sure the parent path exists
            		File ppath = new File(mResponsePath).getParentFile();
            		if(ppath != null && !ppath.exists()) {
            			ppath.mkdirs();
            		}
            		os = new BufferedOutputStream(new FileOutputStream(mResponsePath));
            	} else {
            		os = new ByteArrayOutputStream();
            	}
            	
            	final int buf_size = 1024;
            	byte[] block = new byte[buf_size];
            	int bytesRead;
            	// Copies in 1024-byte blocks until end of stream, so a large body is never held in
            	// one buffer when it goes to a file.
            	while((bytesRead = is.read(block)) != -1) {
            		os.write(block,0,bytesRead);
            	}
            	
            	// if we have a byte array stream, then set the response to the byte array
            	if(os instanceof ByteArrayOutputStream) {
            		ByteArrayOutputStream bs = (ByteArrayOutputStream) os;
            		response = bs.toByteArray();
            	}
            }
        } catch (IllegalStateException ex) {
            mReadFailed = true;
            Log.e(LOG_TAG, "Illegal state: " + ex.toString());
        } catch (IOException iOEx) {
            mReadFailed = true;
            Log.e(LOG_TAG, "IO exception: " + iOEx.toString());
        } finally {
        	// Streams are closed and the entity consumed whatever happened above, so the
        	// connection is released; failures here are only logged.
        	try {
        		if(os != null) {
        			os.close();
        		}
        		if(is != null){
        			is.close();
        		}
        		httpEntity.consumeContent();
        	} catch(IllegalStateException ex) {
                Log.e(LOG_TAG, "Illegal state: " + ex.toString());
        	} catch (IOException iOEx) {
                Log.e(LOG_TAG, "IO exception: " + iOEx.toString());
        	}
        }
        return response;
    }
	
	private native void notifyComplete(long handle,boolean isSuccess, long responseSize);
}
