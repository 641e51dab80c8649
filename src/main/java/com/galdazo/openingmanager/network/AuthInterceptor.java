/*
 * Adds the current Google token to requests sent by an account-bound client, looking the account
 * up by id in AccountManager on each request so a renewed token is used at once.
 */
package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class AuthInterceptor implements Interceptor {

    private long accountId;

    public AuthInterceptor(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        // Every request except those to /api/users/ carries the account's Google token
        if (!chain.request().url().encodedPath().equalsIgnoreCase("/api/users/")) {
            // An account missing from the loaded list, or not GOOGLE, sends the request unchanged;
            // the path match is exact, so /api/users/delete/ still gets the header.
            Account account = AccountManager.getInstance().getAccountById(this.accountId);

            if (account != null && account.type == AccountType.GOOGLE) {
                requestBuilder.addHeader("google-access-token", account.googleAuthToken);
            }
        }

        return chain.proceed(requestBuilder.build());
    }
}
