/*
 * Response listing one version stamp for each opening.
 */
package com.galdazo.openingmanager.client.response;

import com.galdazo.openingmanager.client.model.VersionStamp;

import java.util.List;

public class GetOpeningsResponse {
    public List<VersionStamp> openings;
}
