/*
 * Checked exception naming the store ID and the index it maps to.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreNotFoundException extends Exception {

    public StoreNotFoundException(String storeId, String indexName) {
        super("No store " + storeId + " (index " + indexName + ")");
    }
}
