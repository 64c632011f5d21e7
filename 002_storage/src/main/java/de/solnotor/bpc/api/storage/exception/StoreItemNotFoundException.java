/*
 * Checked exception naming the item, the store and the index searched, with no cause.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreItemNotFoundException extends Exception {

    public StoreItemNotFoundException(String storeId, String itemId, String indexName) {
        super("No item " + itemId + " in the store " + storeId + " (index " + indexName + ")");
    }
}
