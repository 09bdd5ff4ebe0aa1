/*
 * Holds the client version string as one public constant.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants {

    public static final String ClientVersion = "4.6.1";
}
