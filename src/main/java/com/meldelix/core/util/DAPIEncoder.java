/*
 * Builds JSON request bodies for a batched API. encodeCall turns a method name, optional JSON
 * argument text and an optional name into one call object. The encodePayload overloads wrap either
 * one such call or a caller-built array under key "c", and most add an authorization under "t".
 * That authorization is raw token text, token text parsed as a JSON object, or an object from
 * encodeToken. encodeSession separately serializes an app id, name, user id and a nested
 * user_id/access_token object. All members are static, and they share only the key constants.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// -----------------------------------------------------------------
// SPEC:
//
// 'n' = String (SNID)
// 'u' = String (User ID)
// 's' = JSONObject
// 'as' = String (Application Secret Token)
// 'c' = JSONArray
// -----------------------------------------------------------------

public class DAPIEncoder {

	
	public static final String DAPI_STAGING_BASE_URL = 
    "http://api.staging.zlive.meldelix.com/";
  public static final String DAPI_BASE_URL = 
    "http://api.meldelix.com/";
  public static final String DAPI_BASE_SSL_URL = 
    "https://api.meldelix.com/";
	public static final String DAPI_VERSION = 
	  "1.2";
  
	public static final String DAPI_BATCH_CALL =
	  "batch.multiCall";
	
	// PAYLOAD
	//  |_ CALLS
	//  |_ TOKEN
	//    |_ SESSION
	//      |_ user_id
	//      |_ access_token
	//    |_ NAME
	//    |_ APPID
	//    |_ USER_ID
	
	public static final String PAYLOAD = "p";
	public static final String CALLS = "c";
	public static final String TOKEN = "t";
	public static final String NAME = "n";
	public static final String APPID = "a";
	public static final String USER_ID = "u";
	public static final String SESSION = "s";
	public static final String SECRET = "as";
  
  // CURRENT CALL
  //  |_ METHOD
  //  |_ ARGS
  //  |_ NAME
	
	public static final String VERSION = "v";
  public static final String METHOD = "m";
  public static final String ARGS = "al";
	/**
	 * Shares "n" with NAME: SNID is only written into call objects and NAME only into token or
	 * session objects, so the two never meet in one object.
	 */
	public static final String SNID = "n";
  
	private DAPIEncoder() {}
	
	/**
	 * args must be JSON object text, because an array or invalid text throws JSONException; null
	 * or empty args or name leave their keys out. Example: encodeCall("user.get", "{\"id\":5}",
	 * null) gives {"m":"user.get","al":{"id":5}}.
	 */
	public static JSONObject encodeCall(String method, String args, String name) throws Exception {
		JSONObject call = new JSONObject();
		call.put(METHOD, method);
		if (!TextUtils.isEmpty(args)) call.put(ARGS, new JSONObject(args));
		if (!TextUtils.isEmpty(name)) call.put(SNID, name);
		return call;
	}

	
	public static String encodePayload(String method, String args, String snid, String token) throws Exception {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    calls.put(encodeCall(method, args, snid));
    payload.put(CALLS, calls);
    // Text starting with "{" is parsed so the token nests as an object instead of a quoted string;
    // any other text, including array text, is stored as a string. A null token throws
    // NullPointerException here.
    if (token.startsWith("{")){
    	payload.put(TOKEN, new JSONObject(token));
    } else {
    	payload.put(TOKEN, token);
    }
    return payload.toString();
  }
	
  /**
   * zid becomes the token's app id and token becomes its name, following encodeToken's parameter
   * order.
   */
  public static String encodePayload(String method, String args, String snid, String zid, String token, String secret) throws Exception {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    calls.put(encodeCall(method, args, snid));
    payload.put(CALLS, calls);
    payload.put(TOKEN, encodeToken(zid, token, secret));
    return payload.toString();
  }
  
  /**
   * Produces a payload with calls only and no "t" key at all.
   */
  public static String encodePayload(String method, String args, String snid) throws Exception {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    calls.put(encodeCall(method, args, snid));
    payload.put(CALLS, calls);
    return payload.toString();
  }
  
  /**
   * The calls array is stored as given, so the caller builds it, for example from encodeCall
   * results.
   */
  public static String encodePayload(String zid, String token, String secret, JSONArray calls) throws Exception {
    JSONObject payload = new JSONObject();
    payload.put(CALLS, calls);
    payload.put(TOKEN, encodeToken(zid, token, secret));
    return payload.toString();
  }
  
  public static String encodePayload(String token, JSONArray calls) throws Exception {
  	JSONObject payload = new JSONObject();
    payload.put(CALLS, calls);
  	if (token.startsWith("{")){
    	payload.put(TOKEN, new JSONObject(token));
    } else {
    	payload.put(TOKEN, token);
    }
    return payload.toString();
  }
  
  /**
   * Example: encodeToken("12", "abc", "xyz") gives {"a":"12","n":"abc","as":"xyz"}; org.json drops
   * a key whose value is null.
   */
  public static JSONObject encodeToken(String appId, String snid, String secret) throws Exception {
    JSONObject token = new JSONObject();
    token.put(APPID, appId);
    token.put(NAME, snid);
    token.put(SECRET, secret);
    return token;
  }
  
  /**
   * Two user ids are kept apart: userId goes under "u" at the top level, while uid goes inside the
   * session as "user_id". Unlike encodeToken, the result is returned as text.
   */
  public static String encodeSession(String appId, String snid, String userId, String uid, String token) throws JSONException {
  	
  		JSONObject session = new JSONObject();
   		session.put("user_id", uid);
  		session.put("access_token", token);
  	
  		JSONObject obj = new JSONObject();
  		obj.put(APPID, appId);
  		obj.put(NAME, snid);
  		obj.put(USER_ID, userId);
  		obj.put(SESSION, session);
  		
  		return obj.toString();
  }
	
}
