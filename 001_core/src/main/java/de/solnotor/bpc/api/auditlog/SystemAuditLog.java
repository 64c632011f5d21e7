/*
 * Writes system audit entries at INFO level as "type: message" to one named java.util.logging
 * logger.
 */
package de.solnotor.bpc.api.auditlog;

import java.util.logging.Logger;

public final class SystemAuditLog {

    private static final Logger AUDIT = Logger.getLogger("de.solnotor.bpc.audit.system");

    private SystemAuditLog() {
    }

    public static void info(String type, String message) {
        AUDIT.info(type + ": " + message);
    }
}
