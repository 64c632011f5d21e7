/*
 * Checked exception naming the store index in its message and keeping the cause.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreIndexPreparationException extends Exception {

    public StoreIndexPreparationException(String indexName, Throwable cause) {
        super("Failed to prepare the store index " + indexName, cause);
    }
}
