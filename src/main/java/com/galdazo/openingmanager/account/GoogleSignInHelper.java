/*
 * Wraps Google Sign-In: each method builds options asking for an ID token for the app's server
 * client id plus the email, then gets a client from them. The intents start interactive sign-in,
 * and parseSignInResult turns a finished sign-in task into an unsaved GOOGLE Account. refreshToken
 * renews a stored account's token silently. It writes the new token into the very Account it was
 * given and then persists it through OpeningDao, so every holder of that object, such as
 * AccountManager's current account, sees it.
 */
package com.galdazo.openingmanager.account;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.database.OpeningDao;

import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {

    private static GoogleSignInHelper instance;

    private GoogleSignInHelper() {}

    public static GoogleSignInHelper getInstance() {
        if (instance == null) {
            instance = new GoogleSignInHelper();
        }

        return instance;
    }

    /**
     * Builds a new client for each call, with no account email set. signOut() is called on that client
     * before its intent is taken.
     */
    public Intent buildSignInIntent() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(App.appContext.getString(R.string.google_signin_server_id))
                .requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(App.appContext, gso);
        client.signOut();
        return client.getSignInIntent();
    }

    /**
     * Unlike buildSignInIntent, it presets the account name to the given email and skips signOut.
     */
    public Intent getSignInIntentFor(Account account) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(App.appContext.getString(R.string.google_signin_server_id))
                .requestEmail()
                .setAccountName(account.email)
                .build();

        return GoogleSignIn.getClient(App.appContext, gso).getSignInIntent();
    }

    /**
     * Builds a new GOOGLE Account with id 0 and no serverId. When the result holds an ApiException, it
     * logs the code and returns null instead of throwing.
     */
    public Account parseSignInResult(Task<GoogleSignInAccount> signInResult) {
        try {
            // getResult rethrows the task's failure when it is an ApiException, which reaches the
            // catch below.
            GoogleSignInAccount signInAccount = signInResult.getResult(ApiException.class);
            Account account = new Account();
            account.email = signInAccount.getEmail();
            account.googleAuthToken = signInAccount.getIdToken();
            account.type = AccountType.GOOGLE;
            return account;
        } catch (ApiException e) {
            Log.w("Constraints", "signInResult:failed code=" + e.getStatusCode());
            return null;
        }
    }

    /**
     * refreshToken calls one of these from the sign-in task's completion listener, and only when a
     * callback was given.
     */
    public interface SignInCallback {
        void onSuccess();
        void onFailure();
    }

    // Signs in silently and stores the fresh token on the account
    public void refreshToken(Account account, SignInCallback callback) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(App.appContext.getString(R.string.google_signin_server_id))
                .requestEmail()
                .setAccountName(account.email)
                .build();

        // silentSignIn completes later; the listener sets the in-memory token first and then
        // stores it, so the object and the stored copy agree afterwards.
        GoogleSignIn.getClient(App.appContext, gso).silentSignIn().addOnCompleteListener(signInTask -> {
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
     * With no callback, success shows only in the account's token and its stored copy; on failure,
     * both are left untouched.
     */
    public void refreshTokenQuietly(Account account) {
        refreshToken(account, null);
    }
}
