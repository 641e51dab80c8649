package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;

import f.a0;
import f.c0;
import f.u;

import java.io.IOException;

/**
 * Bound to one account id. The account is looked up again on every request, so a token refreshed
 * later is picked up without rebuilding the client.
 */
public class AuthInterceptor implements u {

    private long accountId;

    public AuthInterceptor(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public c0 a(u.a_2 chain) throws IOException {
        a0 request = chain.d();
        a0.a_2 requestBuilder = request.f();

        // Every request except those to /api/users/ carries the account's Google token
        if (!chain.d().g().c().equalsIgnoreCase("/api/users/")) {
            Account account = AccountManager.getInstance().getAccountById(this.accountId);

            if (account != null && account.type == AccountType.GOOGLE) {
                requestBuilder.a("google-access-token", account.googleAuthToken);
            }
        }

        return chain.a(requestBuilder.a());
    }
}
