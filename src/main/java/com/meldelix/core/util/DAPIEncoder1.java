/*
 * Builds request URLs for an older API version. encode appends "?p=" and the URL-encoded JSON from
 * one of two encodePayload overloads. It then may append "&s=" with a SHA-1 of colon-joined
 * fields, and always ends with "&v=" and the version. Other static helpers serialize a list of
 * requests into a calls array, quote an anonymous id, build an oauth session object and compute a
 * standalone signature. The class holds no state.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.facebook.internal.Utility;
import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles encoding API variables into a URL compatible
 * format. This depends on the DAPI specification.
 */
public class DAPIEncoder1  {

  public static final String DAPI_BASE_URL = 
    "http://api.meldelix.com/";
  public static final String DAPI_BASE_SSL_URL = 
    "https://api.meldelix.com/";
  public static final String DAPI_VERSION = 
    "1.1";
  public static final String DAPI_BATCH_CALL =
    "batch.multiCall";
  
  private DAPIEncoder1() {}
  
  /**
   * Same as the host-taking overload, with DAPI_BASE_URL as the host.
   */
  public static String encode(String appid, String payload, String m, String id, String source, String describedUserMapping, String describedUser, String secret) throws Exception {
      return encode(DAPI_BASE_URL, appid, payload, m, id, source, describedUserMapping, describedUser, secret);
  }  
  
  /**
   * host is used as given, with "?p=" appended directly. Example: appid "7", payload "{}", m
   * "x.y", id "1", source "2", no mapping and secret "k" sign the text "7:{}:x.y:1:2:k:1.1",
   * giving host?p=<encoded json>&s=<hash>&v=1.1.
   */
  public static String encode(String host, String appid, String payload, String m, String id, String source, String describedUserMapping, String describedUser, String secret) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append(host);
    builder.append("?p=");
    // A non-null mapping selects the payload form that also carries "us" and "u".
    String json = describedUserMapping != null
        ? encodePayload(appid, payload, m, id, source, describedUserMapping, describedUser)
        : encodePayload(appid, payload, m, id, source);
    // URLEncoder form-encodes the JSON, so spaces become "+" and quotes and braces are
    // percent-escaped.
    builder.append(URLEncoder.encode(json, "UTF-8"));
    // With neither a mapping nor a secret, the URL carries no "&s=" at all. The signature covers
    // the raw payload text, not its quoted or URL-encoded form.
    if (describedUserMapping != null || secret != null) {
      StringBuilder signature = new StringBuilder();
      signature.append(appid).append(":");
      signature.append(payload).append(":");
      signature.append(m).append(":");
      signature.append(id).append(":");
      signature.append(source).append(":");
      // The secret is only signed for calls without a described user
      if (describedUserMapping == null) {
        signature.append(secret).append(":");
      }
      // The version closes the signature with no trailing colon, and the described user fields
      // themselves are never signed here.
      signature.append(DAPI_VERSION);
      String hash = Utility.sha1hash(signature.toString());
      // If hashing yields null, the signature parameter is left out and the URL still gets its
      // version.
      if (hash != null) {
        builder.append("&s=").append(hash);
      }
    }
    builder.append("&v=" + DAPI_VERSION);
    return builder.toString();
  }
  
  /**
   * Only payload goes through JSONObject.quote, so it appears as an escaped JSON string, e.g.
   * {"k":1} becomes "al":"{\"k\":1}". The other values are placed between quote marks unchanged. m
   * is written under "id" and id under "ai".
   */
  public static String encodePayload(String appid, String payload, String m, String id, String source) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append("\"a\":\"").append(appid).append("\",");
    builder.append("\"al\":").append(JSONObject.quote(payload)).append(",");
    builder.append("\"id\":\"").append(m).append("\",");
    builder.append("\"ai\":\"").append(id).append("\",");
    builder.append("\"sn\":\"").append(source).append("\"");
    builder.append("}");
    return builder.toString();
  }
  
  /**
   * Same layout as the five-argument form, plus the quoted mapping under "us" and describedUser
   * under "u".
   */
  public static String encodePayload(String appid, String payload, String m, String id, String source, String describedUserMapping, String describedUser) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append("\"a\":\"").append(appid).append("\",");
    builder.append("\"al\":").append(JSONObject.quote(payload)).append(",");
    builder.append("\"id\":\"").append(m).append("\",");
    builder.append("\"ai\":\"").append(id).append("\",");
    builder.append("\"sn\":\"").append(source).append("\",");
    builder.append("\"us\":").append(JSONObject.quote(describedUserMapping)).append(",");
    builder.append("\"u\":\"").append(describedUser).append("\"");
    builder.append("}");
    return builder.toString();
  }
  
  /**
   * Joins each request's toString output with commas inside {"calls":[...]}; an empty list yields
   * {"calls":[]}.
   */
  public static String encodeMultiCall(List<DAPIRequest1> list) {
    StringBuilder b = new StringBuilder("{\"calls\":[");
    boolean first = true;
    for(DAPIRequest1 call : list) {
      if (first) first = false;
      else b.append(",");
      b.append(call.toString());
    }
    b.append("]}");
    return b.toString();
  }
  
  public static String encodeAnonymousSession(String appId, String anonymousId) throws JSONException {
    // Returns a JSON string literal, so "abc" becomes "\"abc\"" with the surrounding quotes
    // included.
    String json = JSONObject.quote(anonymousId);
    return json;
  }
  
  public static String encodeFacebookSession(String userid, String token) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("user_id", userid);
    json.put("access_token", token);
    // oauth is stored as a JSON boolean, not the text "true".
    json.put("oauth", true);
    return json.toString();      
  }
  
  public static String encodeSignature(String appid, String payload, String m, String id, String source) throws Exception {
    // A null mapping counts as absent, so the signed text ends in source followed by the version.
    return encodeSignature(appid, payload, m, id, source, null);
  }
  
  /**
   * Unlike encode, no secret is ever included. A non-empty mapping is inserted just before the
   * version, e.g. "a:p:m:i:s:map:1.1".
   */
  public static String encodeSignature(String appid, String payload, String m, String id, String source, String describedUserMapping) throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append(appid);
    builder.append(":").append(payload);
    builder.append(":").append(m);
    builder.append(":").append(id);
    builder.append(":").append(source);
    if (!TextUtils.isEmpty(describedUserMapping)) {
      builder.append(":").append(describedUserMapping);
    }
    builder.append(":").append(DAPI_VERSION);
    return Utility.sha1hash(builder.toString());
  }
  
}
