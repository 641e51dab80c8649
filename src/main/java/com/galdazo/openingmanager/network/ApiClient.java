package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.account.Account;

import f.x;

import i.l;
import i.o.a.a_2;

import java.util.HashMap;

/**
 * Static caches: one default API without AuthInterceptor, plus one API per Account. Because
 * Account equality uses only id, there is effectively one API per id.
 */
public class ApiClient {

    private static HashMap<Account, AccountApi> apiByAccount = new HashMap<>();
    private static AccountApi defaultApi = null;

    private static x httpClient;
    private static a_2 callAdapterFactory;

    public static String baseUrl = "https://backend.example";

    public static AccountApi getDefaultApi() {
        if (defaultApi == null) {
            defaultApi = buildDefaultClient().a(AccountApi.class);
        }

        return defaultApi;
    }

    /**
     * The client is kept after a token change. This works because AuthInterceptor reads the token
     * per request rather than when the client is built.
     */
    public static AccountApi getApiFor(Account account) {
        if (apiByAccount.get(account) == null) {
            apiByAccount.put(account, buildClientFor(account).a(AccountApi.class));
        }

        return apiByAccount.get(account);
    }

    private static x getHttpClient() {
        if (httpClient == null) {
            httpClient = new x();
        }

        return httpClient;
    }

    private static l buildClientFor(Account account) {
        l.b_2 builder = new l.b_2();
        builder.a(baseUrl);
        builder.a(getCallAdapterFactory());

        x.b_2 httpClientBuilder = getHttpClient().p();
        // Each account's client gets its own AuthInterceptor bound to that account's id.
        // buildDefaultClient uses the shared client with none.
        httpClientBuilder.a(new AuthInterceptor(account.id));

        x client = httpClientBuilder.a();
        builder.a(client);

        return builder.a();
    }

    private static l buildDefaultClient() {
        l.b_2 builder = new l.b_2();
        builder.a(baseUrl);
        builder.a(getCallAdapterFactory());
        builder.a(getHttpClient());

        return builder.a();
    }

    private static a_2 getCallAdapterFactory() {
        if (callAdapterFactory == null) {
            callAdapterFactory = a_2.a();
        }

        return callAdapterFactory;
    }

    /**
     * The path is appended directly, so a trailing slash on baseUrl would produce a double slash.
     */
    public static String getComplianceUrl() {
        return baseUrl + "/compliancetos.html";
    }
}
