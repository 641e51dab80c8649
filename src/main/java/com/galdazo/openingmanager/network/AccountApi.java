package com.galdazo.openingmanager.network;

import com.galdazo.openingmanager.client.request.CreateGoogleAccountRequest;
import com.galdazo.openingmanager.client.request.CreateOpeningRequest;
import com.galdazo.openingmanager.client.request.UpdateOpeningRequest;
import com.galdazo.openingmanager.client.response.CreateAccountResponse;
import com.galdazo.openingmanager.client.response.CreateOpeningResponse;
import com.galdazo.openingmanager.client.response.GetAccountResponse;
import com.galdazo.openingmanager.client.response.GetOpeningResponse;
import com.galdazo.openingmanager.client.response.GetOpeningsResponse;

import i.b_2;
import i.p.a_2;
import i.p.e_2;
import i.p.h_2;
import i.p.k;
import i.p.l;
import i.p.p;

/**
 * getAccount takes the token as an explicit parameter because it is called through the default
 * client, which has no AuthInterceptor. deleteAccount has no such parameter, so it needs a client
 * from ApiClient.getApiFor, whose interceptor adds the token.
 */
public interface AccountApi {

    @e_2("api/users/")
    b_2<GetAccountResponse> getAccount(@h_2("google-access-token") String accessToken);

    @l("api/users/")
    b_2<CreateAccountResponse> createAccount(@a_2 CreateGoogleAccountRequest createAccountRequest);

    @i.p.b_2("api/users/delete/")
    b_2<Void> deleteAccount();

    @e_2("/api/openings/")
    b_2<GetOpeningsResponse> getOpenings();

    @l("/api/openings/")
    b_2<CreateOpeningResponse> createOpening(@a_2 CreateOpeningRequest opening);

    @e_2("/api/openings/{id}")
    b_2<GetOpeningResponse> getOpening(@p("id") String id);

    @i.p.b_2("/api/openings/{id}")
    b_2<Void> deleteOpening(@p("id") String id);

    @k("/api/openings/{id}")
    b_2<Void> updateOpening(@p("id") String id, @a_2 UpdateOpeningRequest updateOpening);
}
