/*
 * Writes user audit entries at INFO level as "type [user]: message". The session overload takes
 * the user name from the session, so a null session throws NullPointerException.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.logging.Logger;

public final class UserAuditLog {

    private static final Logger AUDIT = Logger.getLogger("de.solnotor.bpc.audit.user");

    private UserAuditLog() {
    }

    public static void info(String userName, String type, String message) {
        AUDIT.info(type + " [" + userName + "]: " + message);
    }

    public static void info(UserSession userSession, String type, String message) {
        info(userSession.getUserName(), type, message);
    }
}
