/*
 * Checked exception whose message puts the error code's string form first, as "code: message".
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;

public class StorageGeneralException extends Exception {

    public StorageGeneralException(BpcErrorCode errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
