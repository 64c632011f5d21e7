/*
 * Base checked exception for OpenSearch failures, keeping both message and cause.
 */
package de.solnotor.bpc.api.exception;

public class OpenSearchRelatedException extends Exception {

    public OpenSearchRelatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
