// Stand-in for the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    /**
     * Only the account is kept, unlike Google's result, which also holds a Status behind
     * getStatus() and isSuccess().
     */
    public GoogleSignInResult(GoogleSignInAccount account) { this.account = account; }

    public GoogleSignInAccount getSignInAccount() { return account; }
}
