package com.galdazo.openingmanager.util;

/**
 * Empty result token: a LiveData emits one when a background job has finished, and null when it
 * did not.
 */
public class Warmup {
}
