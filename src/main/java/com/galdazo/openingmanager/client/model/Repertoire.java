/*
 * A repertoire, held as a public list of openings.
 */
package com.galdazo.openingmanager.client.model;

import java.util.List;

public class Repertoire {
    public List<Opening> openings;
}
