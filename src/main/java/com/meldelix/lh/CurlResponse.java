/*
 * Callback pair that receives a response code and body text for success or error.
 */
package com.meldelix.lh;

public interface CurlResponse {
  public void onSuccess(int responseCode, String data);
  public void onError(int responseCode, String data);
}
