/*
 * Builds one HTTP request from a URL, a method type, query parameters, headers and an optional
 * body, sends it, and keeps the outcome for a subclass to report. A caller sets up the request,
 * calls execute, and then calls onPostExecute, which subclasses implement to turn the stored
 * response or error into ResponseListener callbacks. execute builds the HttpClient request,
 * applies headers and body, calls the onPreExecute hook, and then sends through the provider's
 * curl executor or the given client. Every failure ends up in the shared error code and message
 * fields that hasErrors and onPostExecute read.
 */
package com.meldelix.core.net.request;

import android.net.Uri;

import com.meldelix.core.util.Log;
import com.meldelix.lh.CurlExecute;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<Response> implements Serializable {
    private static final long serialVersionUID = -4396740160093087524L;
    private static final String LOG_TAG = "BaseRequest";
    /**
     * A code above the HTTP status range, used for local failures: no response, a thrown client
     * exception, or a missing client or request.
     */
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;

    public enum Priority {
        VeryLow,
        Low,
        Normal,
        High,
        VeryHigh
    }

	public enum Type {
		GET,
		PUT,
		POST,
        DELETE
	}

    private boolean mIsImmediate = true;
    private HttpResponse mResponse = null;
    private int mErrorCode = 0;
    private String mErrorMessage;
    private Priority mPriority = Priority.Normal;
    private boolean mIsCancelled = false;
    private Type mRequestType = null;
    /**
     * setHeaders replaces this map with the caller's map rather than copying into it, so headers
     * added before that call are dropped.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private Map<String, String> mParams = new HashMap<>();
    private byte[] mHttpEntityBytes = null;
    private ResponseListener<Response> mListener;
    private boolean mIsWifiOnly = false;

    private long mTrackingId = -1;
    protected String mUrl;

    protected long mRequestPointer = 0;
    
	/**
	 * Without a listener the request is marked non-immediate; the listener can still be attached
	 * later with setListener.
	 */
	public BaseRequest(String url, Type type, Map<String, String> params) {
		this.mUrl = url;
		this.mRequestType = type;
		this.mIsImmediate = false;
		this.mListener = null;
		// A null map keeps the empty HashMap, so execute's GET branch always has a map to iterate.
		if( params != null ) {
		    this.mParams = params;
		}
	}
	
	/**
	 * Supplying a listener marks the request as immediate.
	 */
	public BaseRequest(String url, Type type, Map<String, String> params, ResponseListener<Response> listener) {
		this.mUrl = url;
		this.mRequestType = type;
		this.mIsImmediate = true;
		this.mListener = listener;
        if( params != null ) {
            this.mParams = params;
        }
	}

    public Map<String, String> getParams() {
        return this.mParams;
    }

    public void setTrackingId(long trackingId) {
        this.mTrackingId = trackingId;
    }

    public long getTrackingId() {
        return mTrackingId;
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

    public boolean isCancelled() {
        return mIsCancelled;
    }
	
	public void setPriority(Priority p) {
		this.mPriority = p;
	}
	
	public Priority getPriority() {
		return this.mPriority;
	}
	
	/**
	 * Adds a header.  If either the name or value is null, will not be added and we will log a warning.
	 * @param name
	 * @param value
	 */
    public void addHeader(final String name, final String value) {
        if (name == null || value == null) {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        } else {
            this.mHeaders.put(name, value);
        }
    }

    public String getHeaderValue(final String name) {
        return this.mHeaders.get(name);
    }
    
    public void removeHeaderValue(String name) {
        this.mHeaders.remove(name);
    }
    
    /**
     * Later addHeader and removeHeaderValue calls write into the map passed here.
     */
    protected void setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
    }
	
	/**
	 * execute does not call this and does not touch the listener, so callers must call it after
	 * execute to deliver the result.
	 */
	public abstract void onPostExecute();
	
	protected HttpResponse getResponse() {
		return this.mResponse;
	}
	
	/**
	 * Any non-zero code counts, whether it is an HTTP status such as 404 or
	 * SC_INTERNAL_CLIENT_ERROR.
	 */
	protected boolean hasErrors() {
		return this.mErrorCode != 0;
	}
	
	protected int getErrorCode() {
		return this.mErrorCode;
	}
	
	protected String getErrorMessage() {
		return this.mErrorMessage;
	}
	
	public ResponseListener<Response> getListener() {
		return this.mListener;
	}
	
	public void setListener(ResponseListener<Response> responseListener) {
		this.mListener = responseListener;
	}
	
	protected boolean hasListener() {
		return this.mListener != null;
	}
	
	public void setBody(byte[] body) {
		mHttpEntityBytes = body;
	}
	
	public byte[] getBody() {
		return mHttpEntityBytes;
	}
	
	/**
	 * Runs after headers and body are applied and just before sending, so an override sees and can
	 * change the final request.
	 */
	public void onPreExecute(HttpUriRequest request) {

	}
	
	/**
	 * The method blocks until the response arrives or an exception is thrown; the result is left
	 * in mResponse and the error fields.
	 */
	public void execute(HttpClient client) {
		HttpUriRequest request = null;
        if (mUrl != null) {
	    	try {
	    		if (mRequestType == Type.GET) {
                    if (mParams != null) {
                        Uri.Builder b = Uri.parse(mUrl).buildUpon();
                        for (String key : mParams.keySet()) {
                            // Entries with a null key or value are skipped instead of being sent
                            // as empty parameters.
                            if (key != null && mParams.get(key) != null) {
                                b.appendQueryParameter(key, mParams.get(key));
                            }
                        }
                        try {
                            request = new HttpGet(b.build().toString());
                        } catch (UnsupportedOperationException e) {
                            Log.e(LOG_TAG, "Operation unsupported in constructing GET: " + e.getMessage());
                        }
                    } else {
                        request = new HttpGet(mUrl);
                    }
	    		} else if (mRequestType == Type.PUT) {
                    request = new HttpPut(mUrl);
	    		} else if (mRequestType == Type.POST) {
                    request = new HttpPost(mUrl);
	    		} else if( mRequestType == Type.DELETE) {
                    // HttpDelete cannot carry an entity, so a DELETE with a body is sent as an
                    // entity-enclosing request with the DELETE method.
                    if (mHttpEntityBytes != null) {
                        HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
                            @Override
                            public String getMethod() {
                                return HttpDelete.METHOD_NAME;
                            }
                        };
                        delete.setURI(URI.create(mUrl));
                        request = delete;
                    } else {
                        request = new HttpDelete(mUrl);
                    }
	    		}
            } catch( IllegalArgumentException e ) {
                // Catches IllegalArgumentException, which the request constructors or URI.create
                // throw for a malformed URL. request stays null, and the check below then records
                // error 600.
                Log.e(LOG_TAG, e.getMessage());
	    	}
	    } else {
	    	Log.e(LOG_TAG, "Interface URL is invalid, request is null");
	    }
		
		
		// A null client, a null URL, a null or unknown type, or an unparsable URL all reach the
		// else branch as error 600.
		if (client != null && request != null) {
			for (String header: mHeaders.keySet()) {
				if (header != null && mHeaders.get(header) != null) {
					request.addHeader(header, mHeaders.get(header));
				}
			}

			// The cast holds because HttpPost and HttpPut enclose an entity, and a DELETE with a
			// body was built above as an entity-enclosing request; a plain HttpDelete is only
			// created when the body is null.
			if ((mRequestType == Type.POST || mRequestType == Type.PUT || mRequestType == Type.DELETE) && mHttpEntityBytes != null) {
				((HttpEntityEnclosingRequestBase)request).setEntity(new ByteArrayEntity(mHttpEntityBytes));
			}
			
			this.onPreExecute(request);
			
			try {
			    CurlExecute curlExecute = ExecuteRequestProvider.GetCurlExecute();
			    // When the provider returns null, the passed client sends the request; otherwise
			    // the curl executor sends it and the client is only used for the null check above.
			    if( curlExecute == null ) {
	                this.mResponse = client.execute(request);
			    } else {
			        this.mResponse = curlExecute.executeWithCurl(request);
                }
				if (mResponse != null) {
					// Non-2xx status: record it as the error unless one is already set.
					if (mResponse.getStatusLine().getStatusCode() < 200 || mResponse.getStatusLine().getStatusCode() >= 300) {
						// A 404 reply, for example, stores code 404 and a message like "HTTP/1.1
						// 404 Not Found", but only if no error was set before, for example by an
						// earlier setError.
						if (mErrorCode == 0) {
							this.setError(mResponse.getStatusLine().getStatusCode(), mResponse.getStatusLine().toString());
							Log.e(LOG_TAG, mResponse.getStatusLine().toString());
						}
					}
				}
				// A null result from either executor is reported as error 600 with the message "no
				// response".
				if (mResponse == null) {
					this.setError(SC_INTERNAL_CLIENT_ERROR, "no response");
				}
			
			} catch (ClientProtocolException e) {
				this.setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
				Log.e(LOG_TAG, e.getMessage());
			} catch (IOException e) {
				this.setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
				Log.e(LOG_TAG, e.getMessage());
			}
		} else {
			this.setError(SC_INTERNAL_CLIENT_ERROR, "Client and/or request object invalid");
			Log.e(LOG_TAG, "Client and/or request object invalid");
		}
	}
	
	/**
	 * Before execute has run, the listener receives code 0 and a null message. Only isCancelled
	 * reads the flag in this class.
	 */
	public void cancel() {
	    mIsCancelled = true;
		if (mListener != null) {
			mListener.onError(this.mErrorCode, this.mErrorMessage, null);
		}
	}

    public boolean isImmediate() {
        return this.mIsImmediate;
    }

    public void setIsImmediate(boolean mIsImmediate) {
        this.mIsImmediate = mIsImmediate;
    }
	
	/**
	 * Nothing in this class resets the code to 0, so once set, hasErrors stays true for the life
	 * of the object.
	 */
	public void setError(int errorCode, String errorMessage) {
		this.mErrorCode = errorCode;
		this.mErrorMessage = errorMessage;
	}
}
