/*
 * Response holding the _id given to the created opening.
 */
package com.galdazo.openingmanager.client.response;

public class CreateOpeningResponse {
    public String _id;
}
