/*
 * Checked exception naming the item whose JSON writing failed, as in StoreItem.asJsonString.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreItemJsonException extends Exception {

    public StoreItemJsonException(String itemId, Throwable cause) {
        super("Failed to write the item " + itemId + " as JSON", cause);
    }
}
