// Stand-in for Google sign-in: nobody is signed in unless a test's own call sets an account (setAccount).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    public static void setAccount(GoogleSignInAccount signedIn) { account = signedIn; }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return account; }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) { return account != null; }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
