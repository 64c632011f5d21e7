/*
 * Error codes of the API layer; it currently has a single constant.
 */
package de.solnotor.bpc.api.exception;

public enum BpcErrorCode {
    STORAGE_JSON_PARSE_EXCEPTION
}
