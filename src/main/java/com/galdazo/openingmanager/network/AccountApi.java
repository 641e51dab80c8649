/*
 * Retrofit endpoints of the backend: user lookup, creation and deletion, plus listing, fetching,
 * creating, deleting and partly updating openings.
 */
package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.client.request.CreateGoogleAccountRequest;
import com.galdazo.openingmanager.client.request.CreateOpeningRequest;
import com.galdazo.openingmanager.client.request.UpdateOpeningRequest;
import com.galdazo.openingmanager.client.response.CreateAccountResponse;
import com.galdazo.openingmanager.client.response.CreateOpeningResponse;
import com.galdazo.openingmanager.client.response.GetAccountResponse;
import com.galdazo.openingmanager.client.response.GetOpeningResponse;
import com.galdazo.openingmanager.client.response.GetOpeningsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AccountApi {

    /**
     * Carries its token as a parameter, because AuthInterceptor skips the exact path /api/users/
     * and AccountManager calls this through the default client, which has no interceptor.
     */
    @GET("api/users/")
    Call<GetAccountResponse> getAccount(@Header("google-access-token") String accessToken);

    @POST("api/users/")
    Call<CreateAccountResponse> createAccount(@Body CreateGoogleAccountRequest createAccountRequest);

    /**
     * Takes no token; it relies on the account-bound client from ApiClient.getApiFor, whose
     * interceptor adds one because this path is not /api/users/.
     */
    @retrofit2.http.DELETE("api/users/delete/")
    Call<Void> deleteAccount();

    /**
     * A leading slash resolves from the host root, not from baseUrl's path; since baseUrl has no
     * path, this lands the same as the user endpoints' relative form.
     */
    @GET("/api/openings/")
    Call<GetOpeningsResponse> getOpenings();

    @POST("/api/openings/")
    Call<CreateOpeningResponse> createOpening(@Body CreateOpeningRequest opening);

    @GET("/api/openings/{id}")
    Call<GetOpeningResponse> getOpening(@Path("id") String id);

    @retrofit2.http.DELETE("/api/openings/{id}")
    Call<Void> deleteOpening(@Path("id") String id);

    @PATCH("/api/openings/{id}")
    Call<Void> updateOpening(@Path("id") String id, @Body UpdateOpeningRequest updateOpening);
}
