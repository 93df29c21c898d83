// Stand-in for Google sign-in's client: signs in silently only the account the stand-in holds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        // With no held account the task fails with a plain Exception here; Play services fails
        // with an ApiException carrying a sign-in-required status.
        return account != null ? Tasks.forResult(account) : Tasks.<GoogleSignInAccount>forException(new Exception("sign-in required"));
    }

    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }

    public Task<Void> signOut() {
        GoogleSignIn.setAccount(null);
        return Tasks.forResult(null);
    }
}
