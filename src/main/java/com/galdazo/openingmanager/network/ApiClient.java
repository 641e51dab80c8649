/*
 * Builds Retrofit AccountApi instances for baseUrl and caches them in static fields. The default
 * API uses the shared plain OkHttpClient. getApiFor builds one API per account from that client's
 * newBuilder, so it shares the client's connection pool, and adds an AuthInterceptor bound to the
 * account id.
 */
package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.account.Account;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.HashMap;

public class ApiClient {

    /**
     * Keyed by Account, whose equality uses only the id, so any object with the same id reuses the
     * cached API; since the interceptor looks the account up on each request, a renewed token
     * needs no rebuild.
     */
    private static HashMap<Account, AccountApi> apiByAccount = new HashMap<>();
    private static AccountApi defaultApi = null;

    private static OkHttpClient httpClient;
    private static GsonConverterFactory converterFactory;

    /**
     * Read only when a client is built, so cached APIs keep the value they were built with;
     * getComplianceUrl reads it on each call.
     */
    public static String baseUrl = "https://backend.example";

    public static AccountApi getDefaultApi() {
        if (defaultApi == null) {
            defaultApi = buildDefaultClient().create(AccountApi.class);
        }

        return defaultApi;
    }

    public static AccountApi getApiFor(Account account) {
        if (apiByAccount.get(account) == null) {
            apiByAccount.put(account, buildClientFor(account).create(AccountApi.class));
        }

        return apiByAccount.get(account);
    }

    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }

        return httpClient;
    }

    private static Retrofit buildClientFor(Account account) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(getConverterFactory());

        OkHttpClient.Builder httpClientBuilder = getHttpClient().newBuilder();
        httpClientBuilder.addInterceptor(new AuthInterceptor(account.id));

        builder.client(httpClientBuilder.build());

        return builder.build();
    }

    private static Retrofit buildDefaultClient() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(getConverterFactory());
        builder.client(getHttpClient());

        return builder.build();
    }

    private static GsonConverterFactory getConverterFactory() {
        if (converterFactory == null) {
            converterFactory = GsonConverterFactory.create();
        }

        return converterFactory;
    }

    public static String getComplianceUrl() {
        return baseUrl + "/compliancetos.html";
    }
}
