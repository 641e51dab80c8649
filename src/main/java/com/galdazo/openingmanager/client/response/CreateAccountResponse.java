/*
 * Response holding the created account's email and _id.
 */
package com.galdazo.openingmanager.client.response;

public class CreateAccountResponse {
    public String email, _id;
}
