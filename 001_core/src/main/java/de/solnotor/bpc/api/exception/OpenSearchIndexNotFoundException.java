/*
 * The OpenSearch failure for a missing index, which callers can catch separately from other
 * failures.
 */
package de.solnotor.bpc.api.exception;

public class OpenSearchIndexNotFoundException extends OpenSearchRelatedException {

    public OpenSearchIndexNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
