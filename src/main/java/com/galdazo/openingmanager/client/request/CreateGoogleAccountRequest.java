/*
 * Request body carrying a Google auth token to create an account.
 */
package com.galdazo.openingmanager.client.request;

public class CreateGoogleAccountRequest {
    public String googleAuthToken;
}
