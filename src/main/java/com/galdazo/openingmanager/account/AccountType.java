/*
 * Two account kinds; only GOOGLE accounts are created on the server and send tokens.
 */
package com.galdazo.openingmanager.account;

public enum AccountType {
    OFFLINE,
    GOOGLE
}
