/*
 * Checked exception naming only the invalid field, with no cause.
 */
package de.solnotor.bpc.api.storage.exception;

public class StoreItemValidationException extends Exception {

    public StoreItemValidationException(String field) {
        super("Invalid store item field: " + field);
    }
}
