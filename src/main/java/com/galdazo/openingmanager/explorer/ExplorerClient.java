/*
 * Fetches explorer data for a FEN position and wraps the outcome in an ExplorerResult, either
 * blocking on the caller's thread or on BackgroundExecutor. Both paths throttle requests. The
 * blocking path waits until syncDelayMs has passed since its last finished request. The async path
 * spaces calls by asyncDelayMs, measured from when the previous async call was made. Each async
 * call replaces a shared ticket under lock and cancels the earlier one, so only the newest pending
 * request can post a result. The Retrofit API is built lazily on first use.
 */
package com.galdazo.openingmanager.explorer;

import android.os.SystemClock;

import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;
import com.galdazo.openingmanager.util.BackgroundExecutor;

import com.google.gson.JsonSyntaxException;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;

public class ExplorerClient {
    private static final Object lock = new Object();

    /**
     * Read only when the API is first built, so changing it after the first fetch has no effect on
     * the cached api.
     */
    public static String baseUrl = "https://explorer.lichess.ovh/";
    private static long syncDelayMs = 750;
    private static long asyncDelayMs = 750;

    /**
     * Set only by fetchPosition, after a response, a JSON syntax error or an IO failure; async
     * requests do not move it.
     */
    private static long lastRequestTime = 0;
    private static ExplorerApi api = null;

    private static ExplorerApi getApi() {
        if (api == null) {
            api = buildRetrofit().create(ExplorerApi.class);
        }
        return api;
    }

    /**
     * Blocks for the throttle delay plus the network call. HTTP 200 with a body gives SUCCESS. Any
     * other response gives GENERIC_ERROR with whatever body there is. A JSON parse failure gives
     * GENERIC_ERROR with no response, and an IO failure gives CONNECTION_ISSUE.
     */
    public static ExplorerResult fetchPosition(String fen) {
        try {
            waitSync();
            Response<PositionQueryResponse> result =  getApi().queryPosition(fen).execute();
            lastRequestTime = System.currentTimeMillis();

            // SUCCESS needs both code() == 200 and a non-null body(); any other outcome keeps body(),
            // which may be null.
            if (result.code() == 200 && result.body() != null) {
                return new ExplorerResult(ExplorerResult.Status.SUCCESS, result.body());
            } else {
                return new ExplorerResult(ExplorerResult.Status.GENERIC_ERROR, result.body());
            }
        } catch (JsonSyntaxException e) {
            lastRequestTime = System.currentTimeMillis();
            return new ExplorerResult(ExplorerResult.Status.GENERIC_ERROR, null);
        } catch (IOException e) {
            lastRequestTime = System.currentTimeMillis();
            return new ExplorerResult(ExplorerResult.Status.CONNECTION_ISSUE, null);
        }
    }

    private static void waitSync() {
        // Example: if the last request ended 300 ms ago, this sleeps 750 - 300 = 450 ms. On the
        // first call lastRequestTime is 0, so dt is huge and there is no wait.
        long dt = System.currentTimeMillis() - lastRequestTime;
        SystemClock.sleep(Math.max(0, syncDelayMs - dt));
    }

    /**
     * The {@code Ticket} objects are containers for each async fetch request.
     * Each call to {@link ExplorerClient#fetchPositionAsync(String, androidx.lifecycle.MutableLiveData)}
     * will generate and associate a new ticket with the request.
     * When a new ticket is generated, the previously active one will get cancelled,
     * which will prevent it from making any more fetch requests, and prevent
     * the associated callback from being called.
     */
    private static class Ticket {
        /**
         * Read and written only under lock, because the worker thread and later callers touch it
         * concurrently.
         */
        public boolean cancelled = false;
        /**
         * Creation time; the next async call measures its delay from this value, not from when the
         * request finished.
         */
        public long timestamp = System.currentTimeMillis();
    }

    private static Ticket lastTicket = null;

    /**
     * Cancelling the old ticket and installing the new one happen under one lock, so at most one
     * ticket is ever left uncancelled.
     */
    private static void replaceTicket(Ticket ticket) {
        synchronized (lock) {
            if (lastTicket != null) {
                lastTicket.cancelled = true;
            }
            lastTicket = ticket;
        }
    }

    private static boolean isCancelled(Ticket ticket) {
        synchronized (lock) {
            return ticket.cancelled;
        }
    }

    /**
     * Returns 0 before any async call, which makes the first call's delay zero.
     */
    private static long lastTicketTime() {
        synchronized (lock) {
            return lastTicket == null ? 0 : lastTicket.timestamp;
        }
    }

    public static void fetchPositionAsync(String fen, androidx.lifecycle.MutableLiveData<ExplorerResult> callback) {
        final Ticket ticket = new Ticket();
        // Must be read before replaceTicket; afterwards lastTicketTime would return this ticket's
        // own timestamp, giving dt 0 and always the full delay. Example: calls 200 ms apart give a
        // delay of 550 ms.
        final long dt = ticket.timestamp - lastTicketTime();
        long delay = Math.max(0, asyncDelayMs - dt);
        replaceTicket(ticket);

        BackgroundExecutor.execute(() -> {
            ExplorerResult result;
            try {
                SystemClock.sleep(delay);
                // Checked after sleeping, so a request superseded during the delay never reaches
                // the network.
                if (isCancelled(ticket)) return;

                Response<PositionQueryResponse> response = getApi().queryPosition(fen).execute();

                if (response.code() == 200 && response.body() != null) {
                    result = new ExplorerResult(ExplorerResult.Status.SUCCESS, response.body());
                } else {
                    result = new ExplorerResult(ExplorerResult.Status.GENERIC_ERROR, response.body());
                }
            }
            catch (JsonSyntaxException e) {
                result = new ExplorerResult(ExplorerResult.Status.GENERIC_ERROR, null);
            }
            catch (IOException e) {
                result = new ExplorerResult(ExplorerResult.Status.CONNECTION_ISSUE, null);
            }

            // A newer call made while this request was in flight suppresses this result. postValue
            // hands the value to the main thread.
            if (!isCancelled(ticket)) {
                callback.postValue(result);
            }
        });
    }

    private static Retrofit buildRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

        return builder.build();
    }
}
