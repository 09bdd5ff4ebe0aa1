package com.meldelix.lh;

/**
 * The HTTP response NetworkManagerOrgApache builds from a curl answer: the same as
 * CurlHttpResponse.
 */
public class CurlHttpResponseOrgApache extends CurlHttpResponse {
}
