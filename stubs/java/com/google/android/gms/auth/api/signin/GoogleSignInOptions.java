// Stand-in for Google sign-in's options: the scopes asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>());

    private final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) { this.scopes = scopes; }

    public Scope[] getScopeArray() { return scopes.toArray(new Scope[0]); }

    public static final class Builder {
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) { scopes = new ArrayList<>(options.scopes); }

        /**
         * These four requests are ignored in this stub and change nothing in the options built,
         * unlike Play services, which records each one.
         */
        public Builder requestProfile() { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestIdToken(String serverClientId) { return this; }
        public Builder requestServerAuthCode(String serverClientId) { return this; }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes); }
    }
}
