/*
 * Runs Google sign-in from a Unity activity and reports the outcome to a native bridge, either as
 * a "username§idToken" string or as a failure message. loginSignUpStyle stores the bridge and
 * launches the Google Sign-In intent, and the activity's result is then handed to
 * handleLoginResultSignup. handleLoginResult instead decodes a One Tap credential through a
 * SignInClient that it creates lazily. All state is static and shared: the last user ID and token,
 * the logged-in flag, the bridge and both clients. Both handlers report through the bridge that
 * loginSignUpStyle stores, so that call has to run first.
 */
package com.obsalia.library.onetaplogin;

import android.content.Intent;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibrary;
import com.obsalia.library.NativeLibraryBridge;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

public class GoogleOneTapLoginManager {
    public static String username;
    public static String password;
    public static String idToken;
    /**
     * Created by handleLoginResult from the current Unity activity when absent, and replaced by
     * logout.
     */
    private static SignInClient oneTapClient;
    public static boolean loggedIn;
    /**
     * Assigned only in loginSignUpStyle; every report from the result handlers goes through it.
     */
    private static NativeLibraryBridge Bridge;

    private static GoogleApiClient googleApiClient;

    /**
     * Starts the sign-up style Google sign-in, asking for an ID token for the given server client
     * ID.
     */
    public static void loginSignUpStyle(DreamUnityPlayerActivity context, NativeLibraryBridge bridge, String serverClientId) {
        Bridge = bridge;
        // Asking for an ID token for serverClientId makes the returned account carry the token
        // that handleLoginResultSignup forwards.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientId)
                .build();

        // A new client is built on each call and kept statically, because the intent below is
        // produced from it.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        // The result comes back to the activity's onActivityResult with this request code.
        context.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), NativeLibrary.REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    /**
     * A fresh SignInClient is taken from the given activity, replacing any cached one. The
     * returned sign-out task is not awaited, so the shared user, token and flag are cleared at
     * once, whatever its outcome.
     */
    public static void logout(DreamUnityPlayerActivity context) {
        oneTapClient = Identity.getSignInClient(context);
        oneTapClient.signOut();
        loggedIn = false;
        password = null;
        username = null;
        idToken = null;
    }

    public static void handleLoginResult(Intent data) {
        try {
            if (oneTapClient == null) {
                oneTapClient = Identity.getSignInClient(UnityPlayer.currentActivity);
            }
            // Decoding failures surface as ApiException, which the catch turns into a failure
            // report with the exception message.
            SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
            idToken = credential.getGoogleIdToken();
            username = credential.getId();
            if (idToken != null) {
                // User ID "u1" and token "t1" reach the bridge as "u1§t1"; loggedIn is set only
                // after that call.
                Bridge.onGoogleOneTapComplete(username + "§" + idToken);
                loggedIn = true;
            } else {
                Bridge.onGoogleOneTapFailed("Token is null");
            }
        } catch (ApiException e) {
            Bridge.onGoogleOneTapFailed(e.getMessage());
        }
    }

    /**
     * Decodes the result of loginSignUpStyle's intent. Unlike handleLoginResult, this leaves
     * loggedIn unchanged.
     */
    public static void handleLoginResultSignup(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            idToken = account.getIdToken();
            username = account.getId();
            // A successful result can still lack a token, and that case is reported as a failure.
            if (idToken != null) {
                Bridge.onGoogleOneTapComplete(username + "§" + idToken);
            } else {
                Bridge.onGoogleOneTapFailed("Token or signed account is null");
            }
        } else {
            Bridge.onGoogleOneTapFailed("Result is fail");
        }
    }
}
