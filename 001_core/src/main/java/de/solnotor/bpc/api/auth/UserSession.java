/*
 * Holds a user's name and roles, and the getters return the record components as stored.
 */
package de.solnotor.bpc.api.auth;

import java.util.Set;

public record UserSession(String userName, Set<String> roles) {

    public String getUserName() {
        return userName;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
