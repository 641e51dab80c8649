/*
 * Request body carrying the email and password for a new account.
 */
package com.galdazo.openingmanager.client.request;

public class CreateRegularAccountRequest {
    public String email, password;
}
