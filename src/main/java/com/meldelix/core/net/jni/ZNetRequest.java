/*
 * Request whose completion wraps the HTTP response entity and an optional streaming path into a
 * ZNetResponse and hands it to the listener: errors go to onError, a present response goes to
 * onSuccess with its status and headers, and a missing response without errors goes to onError
 * with SC_INTERNAL_CLIENT_ERROR.
 */
package com.meldelix.core.net.jni;

import com.meldelix.core.net.request.BaseRequest;

/**
 * The ZNet request.
 *
 * @see com.meldelix.core.net.request.BaseRequest
 */
public class ZNetRequest extends BaseRequest<ZNetResponse> {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = -6663030712564563062L;

    /**
     * The path represented a streamed response body
     */
    private String mStreamingPath = null;

    /**
     * Instantiates a new zNet request.
     *
     * @param url    the url
     * @param method the method
     */
    @Deprecated
    public ZNetRequest(String url, String method) {
        this(url, ZNetRequest.getType(method));
    }

    public ZNetRequest(String url, BaseRequest.Type type) {
        super(url, type, null, null);
    }

    public void setStreamingPath(String path) {
        mStreamingPath = path;
    }

    @Deprecated
    private static Type getType(String method) {
        // Any method other than "post", in any letter case, maps to GET; for example "PUT" or null
        // gives GET.
        return "Post".equalsIgnoreCase(method) ? Type.POST : Type.GET;
    }


    /**
     * {@inheritDoc}
     *
     * @see com.meldelix.core.net.request.BaseRequest#onPostExecute()
     */
    @Override
    public void onPostExecute() {
        ZNetResponse result = new ZNetResponse();
        if (getResponse() != null) {
            result.setContent(getResponse().getEntity());
        }
        // The path is set even on error and may be null; ZNetResponseListener uses a non-null path
        // to write the body to that file instead of memory.
        result.setStreamingPath(mStreamingPath);
        if (hasListener()) {
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), result);
            } else {
                if (getResponse() != null) {
                    getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse()
                            .getAllHeaders(), result);
                } else {
                    getListener().onError(SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), result);
                }
            }
        }
    }
}
