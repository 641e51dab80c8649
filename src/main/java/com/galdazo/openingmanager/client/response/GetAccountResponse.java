/*
 * Response with an account's email, _id and integer type code.
 */
package com.galdazo.openingmanager.client.response;

public class GetAccountResponse {
    public String email, _id;
    public int type;
}
