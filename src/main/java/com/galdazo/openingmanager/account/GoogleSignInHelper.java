package com.galdazo.openingmanager.account;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.common.api.b_2;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.database.OpeningDao;

import d.b.b.a.g.g_2;

/**
 * Singleton. Every client it builds uses the server id from the google_signin_server_id string
 * resource.
 */
public class GoogleSignInHelper {

    private static GoogleSignInHelper instance;

    private GoogleSignInHelper() {};

    public static GoogleSignInHelper getInstance() {
        if (instance == null) {
            instance = new GoogleSignInHelper();
        }

        return instance;
    }

    /**
     * Builds a new client for each call, with no account email set. j() is called on that client
     * before its intent is taken.
     */
    public Intent buildSignInIntent() {
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.q)
                .a(App.c.getString(R.string.google_signin_server_id))
                .b()
                .a();

        com.google.android.gms.auth.api.signin.c_2 client = a_2.a(App.c, gso);
        client.j();
        return client.h();
    }

    /**
     * Uses the same options as buildSignInIntent, plus the account's email.
     */
    public Intent getSignInIntentFor(Account account) {
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.q)
                .a(App.c.getString(R.string.google_signin_server_id))
                .b()
                .b(account.email)
                .a();

        return a_2.a(App.c, gso).h();
    }

    /**
     * Builds a new GOOGLE Account with id 0 and no serverId. When the result holds a b_2 error, it
     * logs the code and returns null instead of throwing.
     */
    public Account parseSignInResult(g_2<GoogleSignInAccount> signInResult) {
        try {
            GoogleSignInAccount signInAccount = signInResult.a(b_2.class);
            Account account = new Account();
            account.email = signInAccount.d();
            account.googleAuthToken = signInAccount.h();
            account.type = AccountType.GOOGLE;
            return account;
        } catch (b_2 e) {
            Log.w("Constraints", "signInResult:failed code=" + e.a());
            return null;
        }
    }

    public interface SignInCallback {
        void onSuccess();
        void onFailure();
    }

    // Signs in silently and stores the fresh token on the account
    public void refreshToken(Account account, SignInCallback callback) {
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.q)
                .a(App.c.getString(R.string.google_signin_server_id))
                .b()
                .b(account.email)
                .a();

        // The listener runs once the task completes. On success only the token is copied into the
        // given account and then saved through OpeningDao. A null callback is allowed on both
        // paths.
        a_2.a(App.c, gso).k().a((d.b.b.a.g.c_2<GoogleSignInAccount>) signInTask -> {
           Account signedAccount = parseSignInResult(signInTask);
            if (signedAccount != null) {
                account.googleAuthToken = signedAccount.googleAuthToken;
                OpeningDao.updateAccountAuth(account);
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * No callback is passed, so a failed refresh goes unreported.
     */
    public void refreshTokenQuietly(Account account) {
        refreshToken(account, null);
    }
}
