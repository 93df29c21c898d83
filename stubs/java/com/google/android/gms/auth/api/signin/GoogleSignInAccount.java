// Stand-in for a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id, displayName, email, serverAuthCode;
    private final Uri photoUrl;

    /**
     * This stub builds an account from a public constructor; in Play services an account comes
     * only from sign-in.
     */
    public GoogleSignInAccount(String id, String displayName, String email, String serverAuthCode, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.serverAuthCode = serverAuthCode;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public String getServerAuthCode() { return serverAuthCode; }
    public Uri getPhotoUrl() { return photoUrl; }
}
