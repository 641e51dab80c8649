/*
 * Request body wrapping an Opening whose new state is sent.
 */
package com.galdazo.openingmanager.client.request;

import com.galdazo.openingmanager.client.model.Opening;

public class UpdateOpeningRequest {
    public Opening opening;
}
