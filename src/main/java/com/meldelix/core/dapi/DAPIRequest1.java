/*
 * Builds a DAPI POST request like DAPIRequest, but with a per-request command id and a signature
 * kept apart from the payload. The constructors store the method, arguments, command id, app id
 * and network id in the parameter map and choose a DAPIType. onPreExecute then calls
 * performEncoding once for the payload and once for the signature. It attaches a form body with
 * fields v, p and s, or a multipart body for MULTIPART. onPostExecute parses the reply into a
 * DAPIResponse1 and hands it to the listener. The command id comes from mCounter, a static counter
 * shared by every instance.
 */
package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder1;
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

public class DAPIRequest1 extends BaseRequest<DAPIResponse1> {
    private static final long serialVersionUID = 7440075128231387002L;

    private static final String LOG_TAG = "DAPIRequest1";
    private static final boolean TRACE_ENABLED = false;
    private static final String METHOD_NAME = "a";
    private static final String METHOD_PARAMS = "al";
    /**
     * Key for the command id taken from requestCounter; every encoder call receives it.
     */
    private static final String COMMAND_ID = "id";
    private static final String APP_ID = "ai";
    /**
     * These keys are public, so other code can read the stored network id, session and user by the
     * same names.
     */
    public static final String SN_ID = "sn";
    private static final String SECRET = "secret";
    public static final String SESSION = "session";
    public static final String USER = "user";

    public enum DAPIType {
        BLANK_SIGNATURE,
        APP_AUTH,
        USER_AUTH,
        MULTIPART,
    }

    private DAPIType mType;

    public DAPIRequest1(String url, String methodName, String methodParameters,
                       String applicationId, SocialUtil.SNID socialNetworkId, String secret) {
        // The cast sends a bare null to the listener overload rather than the session-and-user
        // one.
        this(url, methodName, methodParameters, applicationId, socialNetworkId, secret, (ResponseListener<DAPIResponse1>) null);
    }

    public DAPIRequest1(String url, String methodName, String methodParameters,
                       String applicationId, SocialUtil.SNID socialNetworkId, String secret,
                       ResponseListener<DAPIResponse1> listener) {
        super(url, BaseRequest.Type.POST,null);
        // requestCounter runs once per constructed request, so each request takes the next id in
        // the shared sequence.
        this.putGenericParams(listener, methodName, methodParameters, requestCounter(),
                applicationId, socialNetworkId);
        if (secret != null) {
            this.getParams().put(SECRET, secret);
            mType = DAPIType.APP_AUTH;
        } else {
            // The secret key is stored with an explicit null; performEncoding reads it back as
            // null.
            this.getParams().put(SECRET, null);
            mType = DAPIType.BLANK_SIGNATURE;
        }
    }

    /**
     * This constructor builds a user-authorized DAPI call.
     */
    public DAPIRequest1(String url, String methodName, String methodParameters,
                     String applicationId, SocialUtil.SNID socialNetworkId, String session, String user) {
        this(url, methodName, methodParameters, applicationId, socialNetworkId, session, user, null);
    }

    public DAPIRequest1(String url, String methodName, String methodParameters,
                     String applicationId, SocialUtil.SNID socialNetworkId, String session, String user,
                       ResponseListener<DAPIResponse1> listener) {
        super(url, BaseRequest.Type.POST, null);
        this.putGenericParams(listener, methodName, methodParameters, requestCounter(),
                applicationId, socialNetworkId);
        this.getParams().put(SESSION, session);
        this.getParams().put(USER, user);
        mType = DAPIType.USER_AUTH;
    }

    private void assignMultipartRequestBody(HttpUriRequest request, final String payload,
                                            final String mediaPath, final String mediaType) {
        // The multipart path checks only the payload and media path.
        if ((payload != null) && (mediaPath != null)) {
            SimpleMultipartEntity body = this.encodeMultipartBody(payload, mediaPath, mediaType);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
        }
    }

    private void assignRequestBody(HttpUriRequest request, final String payload,
                                   final String signature) {
        // BLANK_SIGNATURE passes an empty signature, which passes this null check; encodeBody then
        // leaves out the "s" field.
        if ((payload != null) && (signature != null)) {
            Log.d(LOG_TAG, " payload: " + payload);
            Log.d(LOG_TAG, "signature: " + signature);
            UrlEncodedFormEntity body = this.encodeBody(payload, signature);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase)request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
        }
    }

    /**
     * Form fields are version "1.1" in v, the payload in p, and s only for a non-empty signature;
     * e.g. payload abc with signature xyz gives v=1.1&p=abc&s=xyz, and with signature "" gives
     * v=1.1&p=abc.
     */
    private UrlEncodedFormEntity encodeBody(final String payload, final String signature) {
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("v", "1.1"));
        params.add(new BasicNameValuePair("p", payload));
        Log.d(LOG_TAG, params.toString());
        if (!TextUtils.isEmpty(signature)) {
            params.add(new BasicNameValuePair("s", signature));
        }
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            Log.d(LOG_TAG, "body: " + entity);
            return entity;
        } catch (final UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return null;
    }

    /**
     * As in DAPIRequest, the entity exists before the file is opened, so an IOException still
     * returns a non-null, possibly partial entity.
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

    /**
     * The two flags pick one of four encodings: user or app credentials, and payload or signature.
     * When a needed credential is missing or the encoder throws, control falls through to the
     * blank result, an empty string.
     */
    private String performEncoding(boolean userAuth, boolean payload) {
        String name = (String)this.getParams().get(METHOD_NAME);
        String params = (String)this.getParams().get(METHOD_PARAMS);
        String id = (String)this.getParams().get(COMMAND_ID);
        String appId = (String)this.getParams().get(APP_ID);
        String snid = (String)this.getParams().get(SN_ID);
        try {
            if (userAuth) {
                if (payload) {
                    String session = (String)this.getParams().get(SESSION);
                    String user = (String)this.getParams().get(USER);
                    // A user payload needs both session and user; if either is null the result is
                    // the empty string.
                    if ((session != null) && (user != null)) {
                        return DAPIEncoder1.encodePayload(name, params, id, appId, snid, session, user);
                    }
                } else {
                    // The user-auth signature is built from the method, arguments, id, app id and
                    // network id only, without session or user.
                    return DAPIEncoder1.encodeSignature(name, params, id, appId, snid);
                }
            } else {
                if (payload) {
                    return DAPIEncoder1.encodePayload(name, params, id, appId, snid);
                } else {
                    String secret = (String)this.getParams().get(SECRET);
                    // The app signature needs the stored secret; BLANK_SIGNATURE requests store
                    // null and never reach this branch.
                    if (secret != null) {
                        return DAPIEncoder1.encodeSignature(name, params, id, appId, snid, secret);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload or signature in DAPI request: " + e.toString());
        }
        // Reached only when no branch above returned, whether from a missing credential or a
        // caught exception.
        Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + userAuth + ", isPayload: " + payload);
        return "";
    }

    private void putGenericParams(ResponseListener<DAPIResponse1> listener, String methodName,
                                  String methodParameters, String commandId,
                                  String applicationId, SocialUtil.SNID socialNetworkId) {
        if (listener != null) {
            this.setIsImmediate(true);
            this.setListener(listener);
        }
        this.getParams().put(METHOD_NAME, methodName);
        this.getParams().put(METHOD_PARAMS, methodParameters);
        this.getParams().put(COMMAND_ID, commandId);
        this.getParams().put(APP_ID, applicationId);
        // socialNetworkId is dereferenced unconditionally, so every constructor needs a non-null
        // network id or throws NullPointerException.
        this.getParams().put(SN_ID, socialNetworkId.toString());
    }

    /**
     * Pre-increments the shared counter, so the first request gets "1", the next "2", and so on;
     * as int arithmetic it wraps to negative past Integer.MAX_VALUE.
     */
    protected static String requestCounter() {
        return Integer.toString(++DAPIRequest1.mCounter);
    }

    public void setMediaType(final String mediaType) {
        this.mMediaType = mediaType;
    }

    public void setMediaPath(final String mediaPath) {
        this.mMediaPath = mediaPath;
    }

    /**
     * MULTIPART encodes with session and user, so the request must come from a session-and-user
     * constructor, and setMediaPath must be called before execution.
     */
    public void enableMultiPart() {
        mType = DAPIType.MULTIPART;
    }

    /**
     * Joins the reply lines with "\n" after each; returns null with no response or on IOException,
     * and uses the platform default charset.
     */
    private String readResponse() {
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

    public String getMethod() {
        return (String)this.getParams().get(METHOD_NAME);
    }

    public String getArgs() {
        return (String)this.getParams().get(METHOD_PARAMS);
    }

    public DAPIType getDapiType() {
        return mType;
    }

    /**
     * When the DAPI request finishes, the hasListener() check ensure a handle will be ready to
     * process the response.
     */
    @Override
    public void onPostExecute() {
        // Without a listener the reply is not read.
        if (this.hasListener()) {
            if (this.hasErrors()) {
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
            } else {
                String json = this.readResponse();
                try {
                    // The reply's own fields are not checked here; any parsable JSON goes to
                    // onSuccess, so the listener must call isSuccess.
                    DAPIResponse1 res = new DAPIResponse1(json);
                    this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(),
                            this.getResponse().getAllHeaders(),
                            res);
                } catch (Exception e) {
                    // Parse and read failures, including a reply that is not JSON, are reported
                    // with no response object.
                    this.getListener().onError(this.getErrorCode(), e.toString(), null);
                }
            }
        }
    }

    @Override
    public void onPreExecute(HttpUriRequest request) {
        if (mType != null) {
            String payload = null;
            String signature = null;
            switch (mType) {
                // Blank requests send an empty signature, so the form carries no "s" field, and
                // the payload is encoded with app id and network id only.
                case BLANK_SIGNATURE: {
                    signature = "";
                    payload = this.performEncoding(false, true);
                    break;
                }
                case APP_AUTH: {
                    // APP_AUTH signs with the stored secret.
                    payload = this.performEncoding(false, true);
                    signature = this.performEncoding(false, false);
                    break;
                }
                case USER_AUTH: {
                    // USER_AUTH puts session and user in the payload.
                    payload = this.performEncoding(true, true);
                    signature = this.performEncoding(true, false);
                    break;
                }
                case MULTIPART: {
                    payload = this.performEncoding(true, true);
                    signature = this.performEncoding(true, false);
                    break;
                }
            }
            // MULTIPART sends the payload and the file as a multipart body.
            if (mType == DAPIType.MULTIPART) {
                this.assignMultipartRequestBody(request, payload, mMediaPath, mMediaType);
            } else {
                this.assignRequestBody(request, payload, signature);
            }
        }
    }

    public String mMediaType;
    public String mMediaPath;
    /**
     * Static, so the command-id sequence is shared by all requests for as long as the class stays
     * loaded.
     */
    private static int mCounter = 0;
}
