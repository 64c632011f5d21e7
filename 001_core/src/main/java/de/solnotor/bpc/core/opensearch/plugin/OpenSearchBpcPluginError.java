/*
 * Records a plugin error message together with an optional throwable. Equality and hash use only
 * the message, so a set treats repeats of the same text as one error whatever their cause.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import java.util.Objects;

/** Two errors are equal when their messages are. */
public class OpenSearchBpcPluginError {

    private final String message;
    private final Throwable throwable;

    public OpenSearchBpcPluginError(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OpenSearchBpcPluginError error && Objects.equals(message, error.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }
}
