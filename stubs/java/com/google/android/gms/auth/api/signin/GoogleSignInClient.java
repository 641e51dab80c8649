// Stand-in for Google Sign-In's GoogleSignInClient (GMS sign-in is a service that is not rebuilt): the sign-in intent
// names the account the options ask for (extra "authAccount"); a silent sign-in signs that account in at once.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** GoogleSignInStatusCodes.SIGN_IN_REQUIRED */
    private static final int SIGN_IN_REQUIRED = 4;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The result of this intent comes back to onActivityResult; GoogleSignIn reads the account it names. */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        if (options.accountName != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, options.accountName);
        }
        return intent;
    }

    /** Nothing is kept signed in by the stand-in. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (options.accountName == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(options.accountName));
    }
}
