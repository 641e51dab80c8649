/*
 * Response wrapping a single Opening.
 */
package com.galdazo.openingmanager.client.response;

import com.galdazo.openingmanager.client.model.Opening;

public class GetOpeningResponse {
    public Opening opening;
}
