/*
 * Error codes of the core layer; SettingException puts one at the start of its message.
 */
package de.solnotor.bpc.core.exception;

public enum CoreErrorCode {
    UNEXPECTED
}
