/*
 * Access rule listing user names and role names. A session passes if its user name is listed or it
 * holds any listed role.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ItemRestriction {

    private final Set<String> users;
    private final Set<String> roles;

    public ItemRestriction(Set<String> users, Set<String> roles) {
        // Null sets become empty ones, so the contains and equals calls below need no null checks.
        this.users = users == null ? Set.of() : users;
        this.roles = roles == null ? Set.of() : roles;
    }

    public boolean isValid() {
        // A restriction with no users and no roles is invalid, and hasAccess on it always returns
        // false.
        return !users.isEmpty() || !roles.isEmpty();
    }

    public boolean hasAccess(UserSession userSession) {
        // A null session never gets access.
        return userSession != null && (users.contains(userSession.getUserName())
                || userSession.getRoles().stream().anyMatch(roles::contains));
    }

    public Map<String, Object> asMap() {
        return Map.of("users", users, "roles", roles);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemRestriction restriction && users.equals(restriction.users) && roles.equals(restriction.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(users, roles);
    }
}
