/*
 * Checked exception naming the item and the store; it carries no cause.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreItemExistsAlreadyException extends Exception {

    public StoreItemExistsAlreadyException(String storeId, String itemId) {
        super("The item " + itemId + " exists already in the store " + storeId);
    }
}
