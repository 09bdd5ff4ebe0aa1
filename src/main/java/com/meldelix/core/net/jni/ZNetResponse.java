package com.meldelix.core.net.jni;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * ZNetResponse is the wrapper for a network response
 * with additional information
 * 
 *
 */
public class ZNetResponse {

    /**
     * The content.
     */
    private HttpEntity mContent = null;

    /**
     * The path to the response content, if the assumption is 
     * that the request will have a fair amount of content body
     */
    private String mStreamingPath = null;
	
	/**
     * Sets the response content.
     *
     * @param content the new content
     */
    public void setContent(HttpEntity content) {
        mContent = content;
    }

    /**
     * Gets the response content.
     *
     * @return the content
     */
    public HttpEntity getContent() {
        return mContent;
    }
    
    public void setStreamingPath(String path) {
    	mStreamingPath = path;
    }
    
    public String getStreamingPath() {
    	return mStreamingPath;
    }
}
