/*
 * Shared social-network definitions: JSON and request key names, numeric status codes, a
 * two-callback response listener and a wrapper that shields callers from listener exceptions. The
 * SNID enum maps each supported network to a numeric ID string, produced by toString and parsed
 * back by getSNID. getZidsArray turns a friend list into a JSON array of their zids.
 */
package com.meldelix.core.util;

import java.util.ArrayList;

import org.json.JSONArray;

public class SocialUtil {

    private final static String TAG = SocialUtil.class.getSimpleName();

    public static final String ZID = "zid";
    public static final String SNUID = "snUid";

    public static final String SN_ID = "snid";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES = "expires";
    public static final String APP_ID = "app_id";
    public static final String APP_SECRET = "app_secret";

    /**
     * Status codes run consecutively from 400 to 429 and are passed to
     * SocialResponseListener.onError together with a message.
     */
    public static final int STATUS_NOT_REGISTERED                 = 400;
    public static final int STATUS_UNSUPPORTED_NETWORK              = 401;
    public static final int STATUS_SESSION_NOT_ACTIVE            = 402;
    public static final int STATUS_MISSING_INPUT                  = 403;
    public static final int STATUS_LOGIN_CANCELLED                  = 404;
    public static final int STATUS_LOGIN_FAILED                     = 405;
    public static final int STATUS_LOGIN_SESSION_INVALID             = 406;
    public static final int STATUS_LOGIN_GET_USER_INFO_FAILED      = 407;
    public static final int STATUS_LOGIN_TOKEN_EXTENDED             = 408;
    public static final int STATUS_LOGOUT_FAILED                     = 409;
    public static final int STATUS_USER_NOT_LOGGED_IN              = 410;
    public static final int STATUS_GET_FRIENDS_FAILED               = 411;
    public static final int STATUS_ADD_FRIENDS_FAILED               = 412;
    public static final int STATUS_GET_APP_USING_FRIENDS_FAILED     = 413;
    public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED = 414;
    public static final int STATUS_ADD_NEIGHBORS_FAILED            = 415;
    public static final int STATUS_GET_NEIGHBORS_FAILED            = 416;
    public static final int STATUS_REMOVE_NEIGHBORS_FAILED         = 417;
    public static final int STATUS_SEND_REQUEST_FAILED              = 418;
    public static final int STATUS_PUBLISH_FEED_FAILED              = 419;
    public static final int STATUS_USER_MAPPING_FAILED              = 420;
    public static final int STATUS_DAPI_CALL_FAILED                 = 421;
    public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR       = 422;
    public static final int STATUS_INVALID_DAPI_CALL                = 423;
    public static final int STATUS_AUTH_SESSION_NOT_SET             = 424;
    public static final int STATUS_FEED_DIALOG_FAILED               = 425;
    public static final int STATUS_FEED_DIALOG_CANCELLED            = 426;
    public static final int STATUS_REQUEST_DIALOG_FAILED       = 427;
    public static final int STATUS_REQUEST_DIALOG_CANCELLED    = 428;
    public static final int STATUS_ERROR                            = 429;
    /**
     * This code sits apart from the 400 to 429 block.
     */
    public static final int STATUS_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE         = 500;

    /**
     * A request reports through onRequestComplete with its typed result, or through onError with a
     * status code and message.
     */
    public static interface SocialResponseListener<ResponseType> {
      void onRequestComplete(final ResponseType response);
      void onError(final int status, final String msg);
    }

    /**
     * Wraps another listener so that a null delegate makes both callbacks no-ops, and any
     * exception the delegate throws is logged and swallowed instead of reaching the code that
     * delivers the result.
     */
    public static class SafeSocialResponseListener<T> implements SocialResponseListener<T> {
      private SocialResponseListener<T> mListener = null;

      public SafeSocialResponseListener(final SocialResponseListener<T> listener){
        mListener = listener;
      }

      public void onRequestComplete(final T response) {
        try{
          if(mListener != null){
            mListener.onRequestComplete(response);
          }
        }catch(Exception ex){
          Log.e(TAG, "Error notifying onRequestComplete listener", ex);
        }
      }

      public void onError(final int status, final String msg) {
        try{
          if(mListener != null){
            mListener.onError(status, msg);
          }
        }catch(Exception ex){
          Log.e(TAG, "Error notifying onError listener", ex);
        }
      }
    }

    /**
     * Each constant overrides toString to return its numeric network ID as a string, and that
     * string is the form getSNID accepts.
     */
    public enum SNID {
        // social network IDs
        Facebook {
            public String toString() {
                return "1";
            }
        },
        GooglePlay {
            public String toString() {
                return "21";
            }
        },
        Meldelix {
            public String toString() {
                return "18";
            }
        },
        Anonymous {
            public String toString() {
                return "24";
            }
        },
        MeldelixGameAccount {
            public String toString() {
                return "47";
            }
        };

        /**
         * Compares the input against each constant's toString in turn, so "21" gives GooglePlay;
         * an unmatched or null input gives null, because equals is called on the constant's
         * string.
         */
        public static SNID getSNID(String snid) {
            // method get the SNID enum based on its number
            if (Facebook.toString().equals(snid)) {
                return Facebook;
            } else if (GooglePlay.toString().equals(snid)) {
                return GooglePlay;
            } else if (Meldelix.toString().equals(snid)) {
                return Meldelix;
            } else if (Anonymous.toString().equals(snid)) {
                return Anonymous;
            } else if (MeldelixGameAccount.toString().equals(snid)) {
                return MeldelixGameAccount;
            }

            return null;
        }
    };

    /**
     * Returns null rather than an empty array for a null or empty list, so callers must check for
     * null. Otherwise it holds one entry per friend in list order, duplicates included.
     */
    public static JSONArray getZidsArray(ArrayList<Friend> friends) {
        if ((friends == null) || (friends.size() == 0)) {
            return null;
        }
        JSONArray outputArray = new JSONArray();
        for (Friend friend : friends) {
            outputArray.put(friend.mZid);
        }
        return outputArray;
    }
}
