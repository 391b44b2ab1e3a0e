// Stand-in for a signed-in Google account (play-services-auth): sign-in services are not rebuilt.
// Holds the e-mail the run signed in with and the ID token made from it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
