package de.solnotor.bpc.api.auth;

import java.util.Set;

public class UserSession {

    private final String userName;
    private final Set<String> roles;

    public UserSession(String userName, Set<String> roles) {
        this.userName = userName;
        this.roles = roles;
    }

    public String getUserName() {
        return userName;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
