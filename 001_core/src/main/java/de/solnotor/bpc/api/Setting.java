/*
 * Holds a setting's name and value, and the getters return the record components.
 */
package de.solnotor.bpc.api;

/** A named setting whose value is a JSON string. */
public record Setting(String name, String value) {

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
