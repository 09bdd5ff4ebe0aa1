// Stand-in client for the old Google Play games and Google+ APIs (play-services-games and the old
// all-in-one play-services are not served); not the vendor's code. The real GoogleApiClient builds
// one for Games.API and Plus.API; it never connects: every connection attempt reports
// SERVICE_MISSING, so sign-in never succeeds.
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class UnavailableServiceClient implements Api.Client {

    /** The client builder of an API whose service is never there. */
    public static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<Api.ApiOptions.NoOptions>(name,
                new Api.AbstractClientBuilder<UnavailableServiceClient, Api.ApiOptions.NoOptions>() {
                    @Override
                    public UnavailableServiceClient buildClient(android.content.Context context,
                            android.os.Looper looper,
                            com.google.android.gms.common.internal.ClientSettings settings,
                            Api.ApiOptions.NoOptions options,
                            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callbacks,
                            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener) {
                        return new UnavailableServiceClient();
                    }
                },
                new Api.ClientKey<UnavailableServiceClient>());
    }

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        // The missing service is reported at once, inside connect, with no attempt to bind to Play
        // services as a real client makes. Because the callbacks are dereferenced here, they must
        // be non-null.
        callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void disconnect(String reason) {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return "com.google.android.gms";
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        // Sign-out completes at once, inside this call, with no service to notify.
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return true;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
