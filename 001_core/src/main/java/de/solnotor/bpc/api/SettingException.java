/*
 * A checked exception whose message is the error code name, a colon and the text, e.g. UNEXPECTED:
 * text.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.exception.CoreErrorCode;

public class SettingException extends Exception {

    public SettingException(CoreErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
