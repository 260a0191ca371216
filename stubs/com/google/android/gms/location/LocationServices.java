/*
 * Stand-in for fused location's LocationServices (com.google.android.gms:play-services-location). The fused
 * provider lives in the Google Play services app, which no host here has, so this plain version
 * answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class LocationServices {
    /**
     * For GoogleApiClient.Builder.addApi. Its client needs no Google Play services: it connects at
     * once, so the GoogleApiClient reports onConnected.
     */
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("LocationServices.API", new LocalClientBuilder(), new Api.ClientKey<>());

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    private static final class LocalClientBuilder extends Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions> {
        @Override
        public LocalClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                       Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                                       OnConnectionFailedListener failedListener) {
            return new LocalClient(looper, callbacks);
        }
    }

    /**
     * Unlike the library's location client, this one binds to no service: getServiceBrokerBinder,
     * getSignInIntent and the endpoint package name are null, and the feature lists are empty.
     */
    private static final class LocalClient implements Api.Client {
        private final Handler handler;
        private final ConnectionCallbacks connectionCallbacks;
        private boolean connected;

        LocalClient(Looper looper, ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /**
         * The GoogleApiClient takes the binding report and then onConnected on its own looper,
         * after connect returns.
         */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> {
                // connected becomes true only when this posted task runs, so isConnected is false
                // right after connect returns, and isConnecting still answers false in that gap,
                // unlike a real client, which reports connecting.
                connected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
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
            return null;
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
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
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
}
