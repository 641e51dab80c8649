/*
 * Declares a Retrofit GET call to the "/master" endpoint that sends a FEN as the "fen" query
 * parameter and parses the reply into a PositionQueryResponse.
 */
package com.galdazo.openingmanager.explorer;

import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ExplorerApi {
    @GET("/master")
    Call<PositionQueryResponse> queryPosition(@Query("fen") String fen);
}
