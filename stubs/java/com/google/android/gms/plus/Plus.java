// Stand-in for the old Google+ API (not served); not the vendor's code. Its client never connects
// (UnavailableServiceClient), so there is no current person or account: the calls, which need a
// connected client, throw IllegalStateException as the real ones do unconnected.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.internal.UnavailableServiceClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Api.ApiOptions.NoOptions> API = UnavailableServiceClient.api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return null;
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient apiClient) {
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
