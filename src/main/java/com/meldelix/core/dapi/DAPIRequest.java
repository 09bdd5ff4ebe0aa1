/*
 * Builds a POST request to a DAPI endpoint: the method name, argument string, app id and optional
 * social network id go into the inherited parameter map, and a request body is built from them
 * just before execution. The constructor chosen sets the DAPIType. A secret gives APP_AUTH, no
 * secret gives BLANK_SIGNATURE, and a session with a user gives USER_AUTH; enableMultiPart
 * switches to MULTIPART. onPreExecute encodes the payload for that type through DAPIEncoder and
 * attaches either a URL-encoded form or a multipart body carrying the file at mMediaPath.
 * onPostExecute reads the reply as text, parses it into a DAPIResponse and reports to the
 * listener.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DAPIRequest extends BaseRequest<DAPIResponse> {
    private static final long serialVersionUID = 7440075128231387002L;

    private static final String LOG_TAG = DAPIRequest.class.getSimpleName();
    private static final boolean TRACE_ENABLED = false;
    /**
     * Keys under which the method name and argument string sit in the parameter map;
     * encodePayload, getEncodedCall, getMethod and getArgs read them back by these same keys.
     */
    private static final String METHOD_NAME = "a";
    private static final String METHOD_PARAMS = "al";
    /**
     * The protected keys hold the credentials that encodePayload passes to the encoder for the
     * APP_AUTH and USER_AUTH types.
     */
    protected static final String APP_ID = "ai";
    protected static final String SN_ID = "sn";
    protected static final String SECRET = "secret";
    protected static final String SESSION = "session";
    protected static final String USER = "user";

    /**
     * Path of the file sent as the "image" part; onPreExecute reads it only when the type is
     * MULTIPART.
     */
    public String mMediaPath;
    public String mMediaType;
    /**
     * Selects the encoder call in encodePayload and the body kind in onPreExecute; the bare
     * constructor leaves it null, and then onPreExecute attaches no body.
     */
    protected DAPIType mType;

    public DAPIRequest(String url, String methodName, String methodParameters, String applicationId, ResponseListener<DAPIResponse> listener) {
        // A null network id and a null secret make this a BLANK_SIGNATURE request that reports to
        // the given listener.
        this(url, methodName, methodParameters, applicationId, null, null, listener);
    }

    public DAPIRequest(String url, String methodName, String methodParameters, String applicationId,
                       SocialUtil.SNID socialNetworkId, String secret) {
        // The cast sends a bare null to the overload taking a listener, not to the one taking a
        // session and user, which would otherwise be ambiguous.
        this(url, methodName, methodParameters, applicationId, socialNetworkId, secret, (ResponseListener<DAPIResponse>) null);
    }

    public DAPIRequest(String url, String methodName, String methodParameters, String applicationId,
                       SocialUtil.SNID socialNetworkId, String secret, ResponseListener<DAPIResponse> listener) {
        super(url, BaseRequest.Type.POST,null);
        this.putGenericParams(listener, methodName, methodParameters, applicationId, socialNetworkId);
        // Only a non-null secret is stored, and it marks the call as APP_AUTH; the secret is read
        // back only when encoding that type.
        if (secret != null) {
            this.getParams().put(SECRET, secret);
            mType = DAPIType.APP_AUTH;
        } else {
            mType = DAPIType.BLANK_SIGNATURE;
        }
    }

    /**
     * This constructor builds a user-authorized DAPI call.
     */
    public DAPIRequest(String url, String methodName, String methodParameters, String applicationId,
                       SocialUtil.SNID socialNetworkId, String session, String user) {
        this(url, methodName, methodParameters, applicationId, socialNetworkId, session, user, null);
    }

    public DAPIRequest(String url, String methodName, String methodParameters, String applicationId,
                       SocialUtil.SNID socialNetworkId, String session, String user, ResponseListener<DAPIResponse> listener) {
        super(url, BaseRequest.Type.POST, null);
        this.putGenericParams(listener, methodName, methodParameters, applicationId, socialNetworkId);
        // Session and user are stored even when null; encodePayload later passes only the session
        // to the encoder.
        this.getParams().put(SESSION, session);
        this.getParams().put(USER, user);
        mType = DAPIType.USER_AUTH;
    }

    /**
     * This builds a generic bare-bones DAPI call. This call must be parametrized before been able
     * to use it.
     */
    DAPIRequest(final String dapiUrl) {
        // The method, arguments and type are not set here, so this request has no body until they
        // are put in place.
        super(dapiUrl, BaseRequest.Type.POST,null);
    }

    private void assignMultipartRequestBody(HttpUriRequest request, final String payload,
                                            final String mediaPath, final String mediaType) {
        // Both the payload and a media path are needed; if either is missing the error is only
        // logged and the request goes out with no entity.
        if ((payload != null) && (mediaPath != null)) {
            SimpleMultipartEntity body = this.encodeMultipartBody(payload, mediaPath, mediaType);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
        }
    }

    /**
     * The payload is null when encodePayload failed; the request is then sent without a body
     * rather than failing here.
     */
    private void assignRequestBody(HttpUriRequest request, final String payload) {
        if (payload != null) {
            UrlEncodedFormEntity body = this.encodeBody(payload);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
        }
    }

    /**
     * Form body with protocol version "1.2" in field "v" and the encoded payload in "p"; for
     * example payload abc gives v=1.2&p=abc. Returns null only if UTF-8 is unsupported.
     */
    private UrlEncodedFormEntity encodeBody(final String payload) {
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("v", "1.2"));
        params.add(new BasicNameValuePair("p", payload));
        try {
            return new UrlEncodedFormEntity(params, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return null;
    }

    /**
     * Multipart body with version "1.1", the payload, and the file as part "image" named by the
     * last segment of its path, e.g. /sdcard/pic.jpg becomes pic.jpg. The entity is created before
     * the file is opened, so on an IOException the caller still gets a non-null entity.
     */
    private SimpleMultipartEntity encodeMultipartBody(final String payload, final String mediaPath, final String mediaType) {
        SimpleMultipartEntity multipartBody = null;
        try {
            multipartBody = new SimpleMultipartEntity();
            File mediaFile = new File(mediaPath);
            FileInputStream fId = new FileInputStream(mediaFile);
            String mediaName = mediaFile.getName();

            multipartBody.addPart("v", "1.1");
            multipartBody.addPart("p", payload);
            multipartBody.addPart("image", mediaName, fId);

            fId.close();
            multipartBody.closeStream();
            Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: 1.1, " + mediaName);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return multipartBody;
    }

    private void putGenericParams(ResponseListener<DAPIResponse> listener, String methodName,
                                  String methodParameters, String applicationId, SocialUtil.SNID socialNetworkId) {
        // Only a supplied listener sets the immediate flag and the listener; with null, both stay
        // as BaseRequest left them.
        if (listener != null) {
            this.setIsImmediate(true);
            this.setListener(listener);
        }
        this.getParams().put(METHOD_NAME, methodName);
        this.getParams().put(METHOD_PARAMS, methodParameters);
        this.getParams().put(APP_ID, applicationId);
        // With no network id the map gets no SN entry, and APP_AUTH encoding then reads no value
        // for it.
        if (socialNetworkId != null) {
            this.getParams().put(SN_ID, socialNetworkId.toString());
        }
    }

    public void setMediaType(final String mediaType) {
        this.mMediaType = mediaType;
    }

    public void setMediaPath(final String mediaPath) {
        this.mMediaPath = mediaPath;
    }

    /**
     * Call after construction and before execution. MULTIPART encodes with the stored session just
     * as USER_AUTH does, and it also needs setMediaPath, or no body is attached.
     */
    public void enableMultiPart() {
        mType = DAPIType.MULTIPART;
    }

    public enum DAPIType {
        BLANK_SIGNATURE,
        APP_AUTH,
        USER_AUTH,
        MULTIPART,
    }


    /**
     * Encodes the method call into a DAPI payload according to the request type; returns null
     * if the encoding fails.
     */
    protected String encodePayload() {
        String payload = null;
        String methodName = this.getParams().get(METHOD_NAME);
        String params = this.getParams().get(METHOD_PARAMS);
        try {
            // Each branch reads the same method and argument values; only the extra credentials
            // passed to DAPIEncoder differ by type.
            if (mType == DAPIType.BLANK_SIGNATURE) {
                payload = DAPIEncoder.encodePayload(methodName, params, null);
                Log.i(LOG_TAG, "Method: " + methodName + " args: " + params + "p: " + payload);
            } else if (mType == DAPIType.APP_AUTH) {
                payload = DAPIEncoder.encodePayload(methodName, params, null, this.getParams().get(APP_ID), this.getParams().get(SN_ID), this.getParams().get(SECRET));
                Log.i(LOG_TAG, "Method: " + methodName + " args: " + params + "p: " + payload);
            } else if (mType == DAPIType.USER_AUTH || mType == DAPIType.MULTIPART) {
                payload = DAPIEncoder.encodePayload(methodName, params, null, this.getParams().get(SESSION));
                Log.i(LOG_TAG, "Method: " + methodName + " args: " + params + "p: " + payload);
            } else {
                Log.e(LOG_TAG, "Unknown request type");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }
        return payload;
    }

    /**
     * Encodes only the method name and arguments into a JSON object, with no credentials; returns
     * null if the encoder throws.
     */
    JSONObject getEncodedCall() {
        String methodName = this.getParams().get(METHOD_NAME);
        String params = this.getParams().get(METHOD_PARAMS);
        JSONObject obj = null;
        try {
            obj = DAPIEncoder.encodeCall(methodName, params, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }
        return obj;
    }

    public String getArgs() {
       return this.getParams().get(METHOD_PARAMS);
    }

    public String getMethod() {
        return this.getParams().get(METHOD_NAME);
    }

    public String getUrl() {
        // mUrl is inherited from BaseRequest.
        return this.mUrl;
    }

    /**
     * When the DAPI request finishes, the hasListener() check ensure a handle will be ready to
     * process the response.
     */
    @Override
    public void onPostExecute() {
        // Without a listener the reply is never read or parsed.
        if (this.hasListener()) {
            if (this.hasErrors()) {
                // Transport-level errors are reported with no parsed response.
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
            } else {
                String json = this.readResponse();
                try {
                    DAPIResponse res = new DAPIResponse(json);
                    // A top-level "error" object in the reply is reported through onError together
                    // with the parsed response, even when the HTTP exchange succeeded; the error
                    // object's JSON text becomes the message.
                    if (res.getError() != null) {
                        this.getListener().onError(this.getErrorCode(), res.getError().toString(), res);
                    } else {
                        // Success passes the HTTP status code, all headers and the parsed
                        // response.
                        this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(),
                                    this.getResponse().getAllHeaders(),
                                    res);
                    }
                } catch (Exception e) {
                    // Any exception while reading or parsing the reply is logged and reported
                    // through onError with no response object.
                    Log.d(LOG_TAG, "exception: ", e);
                    this.getListener().onError(this.getErrorCode(), e.toString(), null);
                }
            }
        }
    }

    @Override
    public void onPreExecute(HttpUriRequest request) {
        // A null type means no encoding and no body.
        if (mType != null) {
            Log.i(LOG_TAG, "Performing DAPI encoding, for type: " + mType.name());
            String payload = this.encodePayload();
            // The payload is encoded the same way for every type; only how it is packaged differs.
            if (mType == DAPIType.MULTIPART) {
                this.assignMultipartRequestBody(request, payload, mMediaPath, mMediaType);
            } else {
                this.assignRequestBody(request, payload);
            }
        }
    }

    /**
     * Reads the whole entity line by line and appends "\n" after each, so a body "a\r\nb" becomes
     * "a\nb\n". It returns null when there is no response or on an IOException. The reader uses
     * the platform default charset.
     */
    protected String readResponse() {
        String data = null;
        HttpResponse response = this.getResponse();
        if (response != null) {
            HttpEntity ent = response.getEntity();
            try {
                InputStream is = ent.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                data = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public DAPIType getDapiType() {
        return mType;
    }
}
