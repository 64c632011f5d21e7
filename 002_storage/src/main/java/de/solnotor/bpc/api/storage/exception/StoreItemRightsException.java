/*
 * Checked exception naming the item and the store; the message does not name the user.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreItemRightsException extends Exception {

    public StoreItemRightsException(String storeId, String itemId) {
        super("No access to the item " + itemId + " of the store " + storeId);
    }
}
