// Stand-in for the old Google Play games API (play-services-games is not served); not the
// vendor's code. Its client never connects (UnavailableServiceClient), so the achievement calls,
// which need a connected client, throw IllegalStateException as the real ones do unconnected.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.internal.UnavailableServiceClient;

public final class Games {

    public static final Api<Api.ApiOptions.NoOptions> API = UnavailableServiceClient.api("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    public static final class Achievements {
        private Achievements() {
        }

        public void unlock(GoogleApiClient apiClient, String id) {
            checkConnected(apiClient);
        }

        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return null;
        }
    }

    static void checkConnected(GoogleApiClient apiClient) {
        if (apiClient == null || !apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
    }
}
