/*
 * Pairs an _id with a version number for comparison.
 */
package com.galdazo.openingmanager.client.model;

public class VersionStamp {
    public String _id; public long version;
}
