/*
 * A checked exception that carries a message together with its underlying cause.
 */
package de.solnotor.bpc.api.exception;

public class JsonGenerationException extends Exception {

    public JsonGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
