/*
 * Bundles several DAPIRequest objects into one HTTP call and splits the reply into one callback
 * per call. It is built with either app-auth credentials or user-auth credentials, and child
 * requests are then added with addRequest. When sent, encodePayload gathers each child's encoded
 * call into one JSON array and signs it with this batch's stored credentials. After the reply,
 * onPostExecute drops each child from the connection manager's store and reports each returned
 * call to the batch's own listener as a separate DAPIResponse.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchedDAPIRequest extends DAPIRequest {
  private static final String TAG = BatchedDAPIRequest.class.getSimpleName();

  private static final long serialVersionUID = 73748531731703561L;

  /**
   * Child requests in the order added; created by the first addRequest, and while still null
   * encodePayload returns a null payload.
   */
  private List<DAPIRequest> mRequests;

  /**
   * Shared by both public constructors; a null listener leaves the superclass listener as it was.
   */
  private BatchedDAPIRequest(String url, ResponseListener<DAPIResponse> listener) {
    super(url);
    
    if (listener != null) {
      this.setListener(listener);
    }
  }

 /**
  * App-auth batch: "secret", "ai" and "sn" are stored as params for encodePayload to read back;
  * snid must be non-null because toString is called on it.
  */
 public BatchedDAPIRequest(String url, String appId, SNID snid, String secret, ResponseListener<DAPIResponse> listener) {
    this(url, listener);

    this.getParams().put("secret", secret);
    this.getParams().put("ai", appId);
    this.getParams().put("sn", snid.toString());
    mType = DAPIType.APP_AUTH;
  }

  /**
   * User-auth batch: of the stored params, only "session" is passed to the encoder in the
   * USER_AUTH branch.
   */
  public BatchedDAPIRequest(String url, String appId, SNID snid, String token, String dapiuser, ResponseListener<DAPIResponse> listener) {
    this(url, listener);

    this.getParams().put("session", token);
    this.getParams().put("user", dapiuser);
    this.getParams().put("ai", appId);
    this.getParams().put("sn", snid.toString());
    mType = DAPIType.USER_AUTH;
  }

  public void addRequest(DAPIRequest request) {
    if (mRequests == null) {
      mRequests = new ArrayList<DAPIRequest>();
    }

    mRequests.add(request);
  }

  @Override
  protected String encodePayload() {
    Log.d(TAG, "encoding payload in batched mode");

    String payload = null;

    if (mRequests != null) {
      try {
        JSONArray calls = new JSONArray();

        // Only each child's encoded call is taken; the credentials passed to the encoder come from
        // this batch, not from the children.
        for (DAPIRequest req : mRequests) {
          JSONObject call = req.getEncodedCall();
          calls.put(call);
        }

        switch (mType) {
          case USER_AUTH:
            payload = DAPIEncoder.encodePayload(this.getParams().get("session"), calls);
            break;
          case APP_AUTH:
            payload = DAPIEncoder.encodePayload(this.getParams().get("ai"),
                                                this.getParams().get("sn"),
                                                this.getParams().get("secret"),
                                                calls);
            break;
          // Any other type leaves payload null, as does an exception caught below.
          default:
            Log.e(TAG, "Unsupported request type");
        }
      } catch (Exception e) {
        Log.e(TAG, "Error encoding batched dapi payload", e);
      }
    }

    return payload;
  }

  @Override
  public void onPostExecute() {
    // first remove all requests from the db.
    for (DAPIRequest request : mRequests) {
      ConnectionManager.INSTANCE.dropRequestFromDB(request.getTrackingId());
    }
    
    if (this.hasListener()) {
      if (hasErrors()) {
        getListener().onError(getErrorCode(), getErrorMessage(), null);
        Log.v(TAG, "response error " + getErrorMessage());
      } else {
        String response = readResponse();
        Log.v(TAG, "batched response=" + response);
        DAPIResponse dapiResponse = null;
        JSONArray calls = null;
        try {
          dapiResponse = new DAPIResponse(response);
          // An unsuccessful reply stops here: the listener gets the error's "message" when
          // present, otherwise an empty message.
          if (!dapiResponse.isSuccess()) {
            Log.d(TAG, "response had an error and no calls");
            // Error Scenarios
            if (dapiResponse.getError() != null && dapiResponse.getError().has("message")) {
              getListener().onError(getErrorCode(), dapiResponse.getError().getString("message"), dapiResponse);  
            } else {
              getListener().onError(getErrorCode(), "", dapiResponse);
            }
            return;  
          }

          calls = dapiResponse.getCalls();

        } catch (Exception e) {
          Log.d(TAG, "exception in response format: ", e);
          getListener().onError(getErrorCode(), e.toString(), null);
        }

        if (calls != null) {
          try {
            int iterator = calls.length();
            // The same response object is reused for every call: its "calls" field is overwritten
            // with a one-element array holding the i-th call, then serialized and parsed again.
            // Each onSuccess therefore sees a response shaped like a single call; three returned
            // calls give three callbacks.
            JSONObject callsjsonresponse = dapiResponse.getResponse();
            for (int i = 0; i < iterator; i++) {
              try {
                JSONObject call = calls.getJSONObject(i);
                JSONArray singlecallresponse = new JSONArray();
                if (call != null) {
                  singlecallresponse.put(call);
                }
                callsjsonresponse.put("calls", singlecallresponse);
                DAPIResponse r = new DAPIResponse(callsjsonresponse.toString());

                getListener().onSuccess(getResponse().getStatusLine().getStatusCode(),
                                        getResponse().getAllHeaders(),
                                        r);
              } catch (Exception e) {
                // A failure on one call reports onError for that call, and the loop goes on with
                // the next.
                Log.d(TAG, "exception: ", e);
                getListener().onError(getErrorCode(), e.toString(), dapiResponse);
              }
            }
          } catch (Exception e) {
            Log.d(TAG, "exception in response format: ", e);
            getListener().onError(getErrorCode(), e.toString(), dapiResponse);
          }
        } else {
          // A successful reply with no calls array is still reported as an error, with the raw
          // response text as the message.
          Log.d(TAG, "response had no error and no calls");
          getListener().onError(getErrorCode(), response, dapiResponse);
        }
      }
    }
  }
}
