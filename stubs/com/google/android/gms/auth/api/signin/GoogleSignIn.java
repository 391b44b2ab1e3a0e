// Stand-in for Google sign-in (play-services-auth): sign-in services are not rebuilt. The result
// of the sign-in intent carries the e-mail the run hands in; the account's ID token is an
// unsigned JWT naming that e-mail, which the backend stand-in reads. No e-mail is a cancelled
// sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String token = part("{\"alg\":\"none\"}") + "." + part("{\"email\":\"" + email + "\"}") + ".";
        return Tasks.forResult(new GoogleSignInAccount(email, token));
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
