// Stand-in for Google Sign-In's GoogleSignInAccount (GMS sign-in is a service that is not rebuilt): the signed-in
// e-mail and an ID token carrying it, shaped as an unsigned JWT: base64url({"alg":"none"}).base64url({"email":...}).
package com.google.android.gms.auth.api.signin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email) {
        this.email = email;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        this.idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"email\":" + JSONObject.quote(email) + "}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
