/*
 * Wraps the server's conversation calls (create, read, message, like, hide, subscribe and related)
 * behind one shared object. Each public method checks its required arguments, copies them into the
 * caller's params JSON under fixed keys, and then either sends the request at once through
 * executeDapiCall or hands it to the DAPIClient queue. Every request is signed with the user
 * session stored for the current static SNID. Every reply comes back through a
 * MeldelixConversationResponseListener, which unwraps the data object and forwards it, or an
 * error, to the caller's SocialResponseListener. The static listener and SNID are shared by all
 * callers and are read again on each queued call.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, reached through getSharedInstance. Every request method throws
 * InvalidParameterException synchronously for a null listener or a missing id, before any network
 * work starts. JSON build failures are reported through the listener with code 429, and server
 * failures with code 421.
 */
public class Conversation
{
  /**
   * Log tag used both here and by the inner response listener.
   */
  public static final String TAG = Conversation.class.getSimpleName();

  //
  // Calls
  //

  public static final String CREATE = "conversation.create";
  /**
   * Call names, passed unchanged as the call string of a DAPIRequest or as the method given to the
   * queue.
   */
  public static final String EDIT_MESSAGE = "conversation.editMessage";
  public static final String GET = "conversation.get";
  public static final String HIDE_MESSAGE = "conversation.hideMessage";
  public static final String LIKE = "conversation.like";
  public static final String LIKE_MESSAGE = "conversation.likeMessage";
  public static final String JOIN = "conversation.join";
  public static final String LIST_ALL = "conversation.listAll";
  public static final String MARK_READ = "conversation.markRead";
  public static final String MESSAGE = "conversation.message";
  public static final String MESSAGES = "conversation.messages";
  public static final String SHOW_MESSAGE = "conversation.showMessage";
  public static final String SUBSCRIBE = "conversation.subscribe";
  public static final String UNLIKE = "conversation.unlike";
  public static final String UNLIKE_MESSAGE = "conversation.unlikeMessage";
  public static final String UNSUBSCRIBE = "conversation.unsubscribe";

  //
  // Param
  //

  // Required param keys

  public static final String PARAM_ID = "id";
  /**
   * Keys the request methods write into params. The id key carries one conversation id, ids
   * carries the JSONArray used by get, and messageID, meta and text carry the per-message values.
   */
  public static final String PARAM_IDS = "ids";
  public static final String PARAM_META = "meta";
  public static final String PARAM_MESSAGE_ID = "messageID";
  public static final String PARAM_TEXT = "text";


  // Optional Param Keys

  public final static String PARAM_FILTER_ATTRIBUTES = "attrs";
  /**
   * Callers may put these keys in params themselves. The request methods send params through with
   * only the required keys added, so these values reach the server as given.
   */
  public final static String PARAM_FILTER_PAGE = "page";
  public final static String PARAM_FILTER_PAGE_OFFSET = "offset";
  public final static String PARAM_FILTER_PAGE_SIZE = "size";
  public final static String PARAM_FILTER_TIME_SINCE = "since";
  public final static String PARAM_FILTER_TIME_TILL = "till";
  public final static String PARAM_IMPL_FILTER_TIME = "time";


  // Callback param keys
  public static final String PARAM_MESSAGE = "message";
  /**
   * Key names made public for reading reply data; nothing in this class reads or writes them.
   */
  public static final String PARAM_SUBSCRIBERS = "subs";
  public static final String PARAM_TIME = "time";

  //
  // State
  //
  private static Conversation mConversation;
  /**
   * Listener for queued (non-immediate) calls, shared by every caller. editMessage and get
   * overwrite it before queueing, so a queued reply is delivered to whichever listener was stored
   * last when queue ran.
   */
  private static SocialUtil.SocialResponseListener<JSONObject> mListener;
  /**
   * Starts as Anonymous and changes only through setSnid. A null value is ignored, so this field
   * is never null.
   */
  private static SNID mSnId = SNID.Anonymous;

  private final Context mContext;
  /**
   * Queue-based client built once in the constructor with the SNID current at that moment. queue
   * resets its network id before each use, so a later setSnid still takes effect for queued calls.
   */
  private final ConversationClient mDapiClient;

  /**
   * Private, so that instances come only from getSharedInstance.
   */
  private Conversation(Context context)
  {
    mContext = context;
    mDapiClient = new ConversationClient(mContext, "https://api.games.example/", mSnId);
  }


  /**
   * Lazily creates the single instance under the class lock. The Context from the first call is
   * kept for good, and later Context arguments are ignored.
   */
  public static synchronized Conversation getSharedInstance(Context context) {
    if (mConversation == null) {
      mConversation = new Conversation(context);
    }
    return mConversation;
  }

  public static SNID getSnid() {
    return mSnId;
  }

  /**
   * Replaces the shared listener used by queued calls. A call to editMessage or get with
   * bImmediate false overwrites this value again.
   */
  public static void setListener(SocialUtil.SocialResponseListener<JSONObject> listener) {
    mListener = listener;
  }

  /**
   * Affects later requests only. Immediate calls read mSnId per call, and queue copies it into the
   * client each time.
   */
  public static void setSnid(SNID snid) {
    if (snid != null) {
      mSnId = snid;
    }
  }

  /**
   * Sends params as given, adding no required key. A missing session makes executeDapiCall throw
   * InvalidParameterException; nothing here catches that, so it reaches the caller.
   */
  public void create(JSONObject params,
                     SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }

    // An empty object is sent when no params are given, so the body is "{}" rather than null.
    if (params == null) {
      params = new JSONObject();
    }

    // The anonymous subclass adds only a serialVersionUID and otherwise behaves like the base
    // listener. The same holds for every such subclass below.
    executeDapiCall(mSnId, CREATE, params, new MeldelixConversationResponseListener(listener, 421) {
      private static final long serialVersionUID = 7733443448704996399L;
    });
  }

  /**
   * Edits a message. When bImmediate is true the request goes out at once with this listener.
   * Otherwise the listener becomes the shared mListener and the request is queued, and the reply
   * then goes to whatever mListener holds when queue wraps it.
   */
  public void editMessage(String conversationId,
                          String messageId,
                          JSONObject meta,
                          JSONObject params,
                          boolean bImmediate,
                          SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("message - Must specify the ConversationId to which the message being edited belongs");
    }
    if (TextUtils.isEmpty(messageId)) {
      throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
    }
    // Only null is rejected. An empty meta object passes this check and is sent as is.
    if (meta == null) {
      throw new InvalidParameterException("meta - Must specify the meta for the message being edited");
    }

    try {
      if (params == null) {
        params = new JSONObject();
      }
      // put replaces any existing value, so the arguments override the caller's entries. For
      // example, params {"id":"x","page":2} with conversationId "c1" becomes
      // {"id":"c1","page":2,...}. The caller's object is changed in place.
      params.put(PARAM_ID, conversationId);
      params.put(PARAM_MESSAGE_ID, messageId);
      params.put(PARAM_META, meta);
      // mListener must be assigned before queue, because queue reads it to build the response
      // wrapper.
      if (!bImmediate) {
        mListener = listener;
        queue(EDIT_MESSAGE, params);
      } else {
        executeDapiCall(mSnId, EDIT_MESSAGE, params, new MeldelixConversationResponseListener(listener, 421));
      }
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      // Only JSONException lands here. It is reported through the caller's listener rather than
      // thrown, with code 429, which differs from the 421 used for server errors.
      listener.onError(429, e.getMessage());
    }
  }


  /**
   * Fetches the conversations whose ids are in conversationIds. An empty array passes the null
   * check and is sent unchanged. The queued and immediate paths work as in editMessage.
   */
  public void get(JSONArray conversationIds,
                  JSONObject params,
                  boolean bImmediate,
                  SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (conversationIds == null) {
      throw new InvalidParameterException("get - Must specify the list of ConversationIds being accessed");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      // The array is stored by reference under the ids key and written out when params is turned
      // into a string.
      params.put(PARAM_IDS, conversationIds);
      // A queued request returns no result here. The shared listener hears back later through the
      // client's non-immediate response listener.
      if (!bImmediate) {
        mListener = listener;
        queue(GET, params);
      } else {
        executeDapiCall(mSnId, GET, params, new MeldelixConversationResponseListener(listener, 421));
      }
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create getList request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Hides one message in a conversation. It is always sent at once, with no queued form.
   */
  public void hideMessage(String conversationId,
                          String messageId,
                          JSONObject params,
                          SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
    }
    if (TextUtils.isEmpty(messageId)) {
      throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      params.put(PARAM_MESSAGE_ID, messageId);

      executeDapiCall(mSnId, HIDE_MESSAGE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -6849358646143052726L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Joins a conversation by id and sends it at once. Other keys already in params go along
   * unchanged.
   */
  public void join(String conversationId,
                   JSONObject params,
                   SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");
    }

    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, JOIN, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -5608030154182335478L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create like request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Likes a conversation by id and sends it at once. A missing session throws
   * InvalidParameterException out of executeDapiCall, since only JSONException is caught below.
   */
  public void like(String conversationId,
                   JSONObject params,
                   SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("like - Must specify the ConversationId being liked");
    }

    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, LIKE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = 5257716020854891027L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create like request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Likes one message, which needs both the conversation id and the message id. It is always sent
   * at once.
   */
  public void likeMessage(String conversationId,
                          String messageId,
                          JSONObject params,
                          SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("message - Must specify the ConversationId to which the message being liked belongs");
    }
    if (TextUtils.isEmpty(messageId)) {
      throw new InvalidParameterException("messageId - Must specify the messageId of the message being liked");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }

      params.put(PARAM_ID, conversationId);
      params.put(PARAM_MESSAGE_ID, messageId);

      executeDapiCall(mSnId, LIKE_MESSAGE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = 3317043715998437719L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Like create, this adds no required key and sends params unchanged, with "{}" when null.
   */
  public void listAll(JSONObject params,
                      SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }

    if (params == null) {
      params = new JSONObject();
    }

    executeDapiCall(mSnId, LIST_ALL, params, new MeldelixConversationResponseListener(listener, 421) {
      private static final long serialVersionUID = -2933692191076111821L;
    });
  }

  /**
   * Marks a conversation read by id. It is always sent at once.
   */
  public void markRead(String conversationId,
                       JSONObject params,
                       SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being marked read");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, MARK_READ, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -7691187437041482715L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create unsubscribe request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Posts a new message. TextUtils.isEmpty treats null and "" alike, so both ids and text must be
   * non-empty.
   */
  public void message(String conversationId,
                      String text,
                      JSONObject params,
                      SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
    }
    // Whitespace-only text has a non-zero length and therefore passes this check.
    if (TextUtils.isEmpty(text)) {
      throw new InvalidParameterException("text - Must specify the text for the message");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      params.put(PARAM_TEXT, text);
      executeDapiCall(mSnId, MESSAGE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = 8743901575846064591L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Hands a call to the queue-based client instead of sending it at once. Any exception in these
   * three steps is printed and not rethrown, so the caller sees no failure, and the listener is
   * not told either.
   */
  protected void queue(String method, JSONObject params) {
    try {
      // Brings the client up to date with the current static SNID, which may differ from the one
      // passed when the client was built.
      mDapiClient.setSocialNetworkId(mSnId);
      // Wraps the shared mListener as it is now, with code 421. The later reply uses this wrapper,
      // so a listener stored after this point is not the one notified.
      mDapiClient.setNonImmediateResponseListener(new MeldelixConversationResponseListener(mListener, 421));
      // The client gets the body as a string, so later changes to params do not reach the queued
      // request.
      mDapiClient.queue(method, params.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows a message, undoing hideMessage, using the same id and messageID keys. It is always sent
   * at once.
   */
  public void showMessage(String conversationId,
                          String messageId,
                          JSONObject params,
                          SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");
    }
    if (TextUtils.isEmpty(messageId)) {
      throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      params.put(PARAM_MESSAGE_ID, messageId);

      executeDapiCall(mSnId, SHOW_MESSAGE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = 343139461147643133L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Subscribes to a conversation by id and sends it at once.
   */
  public void subscribe(String conversationId,
                        JSONObject params,
                        SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being subscribed to");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, SUBSCRIBE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -3373177806113390143L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create subscribe request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Unlikes a conversation by id, the reverse of like, and sends it at once.
   */
  public void unlike(String conversationId,
                     JSONObject params,
                     SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");
    }

    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, UNLIKE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -3047203541365362892L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create unlike request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Unlikes one message, the reverse of likeMessage, with the same two required ids.
   */
  public void unlikeMessage(String conversationId,
                            String messageId,
                            JSONObject params,
                            SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("message - Must specify the ConversationId to which the message being unliked belongs");
    }
    if (TextUtils.isEmpty(messageId)) {
      throw new InvalidParameterException("messageId - Must specify the messageId of the message being unliked");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }

      params.put(PARAM_ID, conversationId);
      params.put(PARAM_MESSAGE_ID, messageId);

      executeDapiCall(mSnId, UNLIKE_MESSAGE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -2109927875365362119L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create message request", e);
      listener.onError(429, e.getMessage());
    }
  }

  /**
   * Unsubscribes from a conversation by id and sends it at once.
   */
  public void unsubscribe(String conversationId,
                          JSONObject params,
                          SocialUtil.SocialResponseListener<JSONObject> listener)
      throws InvalidParameterException {
    if (listener == null) {
      throw new InvalidParameterException("get - Need a listener to callback");
    }
    if (TextUtils.isEmpty(conversationId)) {
      throw new InvalidParameterException("conversationId - Must specify the ConversationId being unsubscribed from");
    }
    try {
      if (params == null) {
        params = new JSONObject();
      }
      params.put(PARAM_ID, conversationId);
      executeDapiCall(mSnId, UNSUBSCRIBE, params, new MeldelixConversationResponseListener(listener, 421) {
        private static final long serialVersionUID = -8883041090701559961L;
      });
    } catch (JSONException e) {
      Log.e(TAG, "Unable to create unsubscribe request", e);
      listener.onError(429, e.getMessage());
    }
  }


  // Private helper functions

  private void executeDapiCall(SNID snid, String call, JSONObject request,
                               ResponseListener<DAPIResponse> result) throws InvalidParameterException,
      IllegalStateException {
    // Fetch the session details
    UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
    // The session is looked up for the given SNID on every call. With no session stored, the
    // request is never built and the exception goes up through the public method to its caller.
    if (session == null) {
      throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
    }

    // Logs the full request body and the call name at debug level before sending.
    Log.d(TAG, request.toString());
    Log.d(TAG, call);

    // The request carries the app id, token and user taken from the session, so requests made
    // under different SNIDs are signed for different users. The result listener receives the
    // reply.
    DAPIRequest conversationRequest = new DAPIRequest(
        "https://api.games.example/"
        , call
        , request.toString()
        , session.mAppId
        , snid
        , session.getDapiToken()
        , session.getDapiUser()
        , result
    );

    // init is called before every request with the stored Context, so the connection manager is
    // set up even if nothing else has done so.
    ConnectionManager.INSTANCE.init(mContext);
    // No second argument is given; the reply reaches the caller only through the listener inside
    // the request.
    ConnectionManager.INSTANCE.executeRequest(conversationRequest, null);
  }


  // Internal classes

  private class ConversationClient extends DAPIClient {
    /**
     * Adds nothing to DAPIClient; it only passes the context, server and SNID through.
     */
    public ConversationClient(Context context, String server, SNID snId) {
      super(context, server, snId);
    }
  }

  /**
   * Turns a DAPIResponse into calls on one SocialResponseListener. Every failure is reported with
   * the fixed code given at construction, never with the HTTP response code.
   */
  class MeldelixConversationResponseListener implements ResponseListener<DAPIResponse> {
    private final int mErrorCode;
    private final SocialUtil.SocialResponseListener<JSONObject> mListener;

    public MeldelixConversationResponseListener(SocialUtil.SocialResponseListener<JSONObject> listener, int errorCode) {
      mErrorCode = errorCode;
      mListener = listener;
    }

    /**
     * Forwards the raw response body with the fixed code. An exception thrown by the listener is
     * logged rather than passed on.
     */
    @Override
    public void onError(int responseCode, String responseBody, DAPIResponse dapiResponse) {
      Log.e(TAG, "Error Connecting to DAPI in Conversation");
      try {
        mListener.onError(mErrorCode, responseBody);
      } catch (Exception e) {
        Log.e(TAG, "Error notifying listener of Conversation response", e);
      }
    }

    /**
     * HTTP success alone is not enough: the DAPIResponse must be non-null and report isSuccess, or
     * the error branch runs.
     */
    @Override
    public void onSuccess(int responseCode, Header[] headers, DAPIResponse dapiResponse) {
      JSONObject response = null;
      // Success requires both a non-null response and success flagged by DAPIResponse itself.
      if ((dapiResponse != null) && dapiResponse.isSuccess()) {
        Log.d(TAG, "onsuccess, responseCode: " + responseCode);
        Log.d(TAG, "onsuccess, content: " + dapiResponse);

        try {
          // A reply without a data object ends in onError with a generic message, and
          // onRequestComplete is then skipped.
          response = dapiResponse.getDataJSONObject();
        } catch (JSONException je) {
          Log.e(TAG, "Missing data element from DAPI response");
          mListener.onError(mErrorCode, "Conversation request failed");
          return;
        }
        Log.d(TAG, "onsuccess, data: " + response);
        try {
          // Exceptions from the listener's own handling are caught and logged, so they never reach
          // the connection layer.
          mListener.onRequestComplete(response);
        } catch (Exception e) {
          Log.e(TAG, "Error notifying listener of the response", e);
        }
      } else {
        // With a null response the message reads "...error: null"; otherwise it includes the call
        // error text.
        Object callError = (dapiResponse != null) ? dapiResponse.getDapiCallError() : null;
        Log.e(TAG, "DAPI Conversation  call request failed: " + callError);
        mListener.onError(mErrorCode, "DAPI Conversation request failed with error: " + callError);

      }
    }
  }
}
