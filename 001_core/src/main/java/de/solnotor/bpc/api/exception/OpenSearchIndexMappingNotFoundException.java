/*
 * The OpenSearch failure raised when an index has no mapping or only an empty one.
 */
package de.solnotor.bpc.api.exception;

public class OpenSearchIndexMappingNotFoundException extends OpenSearchRelatedException {

    public OpenSearchIndexMappingNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
