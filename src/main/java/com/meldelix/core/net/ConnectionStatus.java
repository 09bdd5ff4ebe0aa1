/*
 * Reports whether the device has a connected active network and names that network's kind, using a
 * Context that initialize stores statically. Call initialize first: until then both queries log an
 * error and return false or the unknown marker. Each query reads the active network info from the
 * connectivity system service on every call and catches any Throwable, so callers never get an
 * exception.
 */
package com.meldelix.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionStatus {

    /**
     * Shared by both queries; stays null until initialize runs.
     */
    private static Context context;

    /**
     * Returned whenever no kind can be named: no context or service, no connected network, an
     * unmatched type or subtype, or a caught failure.
     */
    private static final String unknownConnectionTypeString = "";

    public static boolean isConnected() {
        // Starts false so every early exit and every caught failure yields false.
        boolean connected = false;
        try {
            if (context == null) {
                Log.e("ConnectionStatus", "context is null. Make sure to call initialize when implementing ConnectionStatus");
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                if (cm == null) {
                    Log.e("ConnectionStatus", "connectivityManager is null.");
                } else {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // A null result means there is no active network, so both checks must pass.
                    connected = networkInfo != null && networkInfo.isConnected();
                }
            }
        } catch (Throwable throwable) {
            // any failure is reported as not connected
        }
        return connected;
    }

    public static String getConnectionType() {
        try {
            if (context == null) {
                Log.e("ConnectionStatus", "Context is null. Make sure to call initialize when implementing ConnectionStatus");
                return unknownConnectionTypeString;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm == null) {
                Log.e("ConnectionStatus", "connectivityManager is null.");
                return unknownConnectionTypeString;
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A network that is present but not connected counts as unknown, which matches
            // isConnected.
            if (networkInfo == null || !networkInfo.isConnected()) {
                return unknownConnectionTypeString;
            }
            // Type 1 returns "WiFi" without looking at the subtype.
            if (networkInfo.getType() == 1) {
                return "WiFi";
            }
            if (networkInfo.getType() == 0) {
                // For type 0 the subtype picks the name: subtype 13 returns "LTE", while subtype
                // 16 falls through to default.
                switch (networkInfo.getSubtype()) {
                    case 1:
                        return "GPRS";
                    case 2:
                        return "EDGE";
                    case 3:
                        return "UMTS";
                    case 4:
                        return "CDMA";
                    case 5:
                        return "CDMAEVDOREV0";
                    case 6:
                        return "CDMAEVDOREVA";
                    case 7:
                        return "CDMA1X";
                    case 8:
                        return "HSDPA";
                    case 9:
                        return "HSUPA";
                    case 10:
                        return "HSPA";
                    case 11:
                        return "IDEN";
                    case 12:
                        return "CDMAEVDOREVB";
                    case 13:
                        return "LTE";
                    case 14:
                        return "EHRPD";
                    case 15:
                        return "HSPAP";
                    default:
                        return unknownConnectionTypeString;
                }
            }
            // Any type other than 0 or 1 ends here.
            return unknownConnectionTypeString;
        } catch (Throwable throwable) {
            // The log names the missing permission as a likely cause before falling back.
            Log.e("ConnectionStatus", " Exception is thrown during execution of the getConnectionType() with message : " + throwable.toString() + ". Make sure to add ACCESS_NETWORK_STATE permission in AndroidManifest.xml file.");
            return unknownConnectionTypeString;
        }
    }

    public static void initialize(Context context) {
        // Overwrites any earlier context, and passing null sends both queries back to their logged
        // fallbacks.
        ConnectionStatus.context = context;
    }
}
