/*
 * Request body wrapping the Opening to be created.
 */
package com.galdazo.openingmanager.client.request;

import com.galdazo.openingmanager.client.model.Opening;

public class CreateOpeningRequest {
    public Opening opening;
}
