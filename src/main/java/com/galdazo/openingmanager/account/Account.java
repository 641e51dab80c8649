/*
 * Holds one account's local id, server id, email, type and Google token; equality and hashing use
 * only the local id.
 */
package com.galdazo.openingmanager.account;

public class Account {

    public long id;
    public String serverId;
    public String email;
    public AccountType type;
    public volatile String googleAuthToken;

    @Override
    public boolean equals(Object other) {
        return (other instanceof Account) && ((Account)other).id == this.id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
