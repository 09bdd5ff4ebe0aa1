package com.meldelix.game;

import android.content.Context;

import com.meldelix.core.net.ConnectionStatus;

/**
 * The game shell's connectivity check, kept by ConnectionStatus: initialize hands it the context,
 * isConnected asks whether the active network is connected.
 */
public class ConnectionManager {

    public static void initialize(Context context) {
        ConnectionStatus.initialize(context);
    }

    public static boolean isConnected(Context context) {
        // Initializes on every check, so this works even if initialize was never called.
        initialize(context);
        return ConnectionStatus.isConnected();
    }
}
