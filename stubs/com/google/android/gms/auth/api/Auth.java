/*
 * Stand-in for play-services-auth's Auth (com.google.android.gms.auth.api.Auth): Google sign-in
 * with the Google account the device holds (android.accounts.AccountManager, type "com.google").
 * GOOGLE_SIGN_IN_API plugs into the real GoogleApiClient (play-services-base) with a client that
 * needs no Play services; GoogleSignInApi opens DeviceAccountSignInActivity and turns its answer
 * into a GoogleSignInResult.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.DeviceAccountSignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public final class Auth {

    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static final Api.ClientKey<SignInClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings,
                        GoogleSignInOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // The GoogleSignInOptions are ignored here, whereas the real API uses them to
                    // decide what sign-in requests (ID token, scopes, e-mail); this client is
                    // built the same for any options.
                    return new SignInClient(context, looper, connectionCallbacks);
                }
            }, CLIENT_KEY);

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // The real API opens Google's sign-in screen from Play services; this intent opens
            // DeviceAccountSignInActivity, which answers with the first Google account on the
            // device, with no choice by the user.
            return new Intent(client.getContext(), DeviceAccountSignInActivity.class);
        }

        /** Nothing is kept between sign-ins, so signing out only reports success. */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String name = data == null ? null : data.getStringExtra(DeviceAccountSignInActivity.EXTRA_ACCOUNT);
            if (name == null) return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
            return new GoogleSignInResult(account(name), Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }

    /** The account for a device account name: a stable id, the name as e-mail, names from its local part. */
    private static GoogleSignInAccount account(String email) {
        // Unlike a real account, whose ID and tokens come from Google's servers, this one is made
        // locally: the ID comes from a name-based UUID of the e-mail, and there is no ID token, no
        // photo and no granted scope.
        String id = Long.toUnsignedString(UUID.nameUUIDFromBytes(
                ("google:" + email).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        String[] words = email.substring(0, email.contains("@") ? email.indexOf('@') : email.length())
                .split("[._\\-+\\s]+");
        StringBuilder family = new StringBuilder();
        for (int i = 1; i < words.length; i++) family.append(i > 1 ? " " : "").append(capitalize(words[i]));
        String given = capitalize(words[0]);
        String display = family.length() == 0 ? given : given + " " + family;
        long expiresAtSeconds = System.currentTimeMillis() / 1000 + 3600;
        // play-services-base 17.6.0 builds a full account only through this static factory:
        // (id, idToken, email, displayName, givenName, familyName, photoUrl, expiry, obfuscatedId, scopes)
        return GoogleSignInAccount.zab(id, null, email, display, given, family.toString(), null,
                expiresAtSeconds, id, Collections.<Scope>emptySet());
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    /** The client GoogleApiClient connects for GOOGLE_SIGN_IN_API: local, so it connects at once. */
    private static final class SignInClient implements Api.Client {

        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        SignInClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /** Reports the binding and the connection on the GoogleApiClient's looper, as it requires. */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> {
                connected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public void disconnect() {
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
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // The real sign-in client needs Play services; this one reports that it does not, so
            // GoogleApiClient connects without them.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
