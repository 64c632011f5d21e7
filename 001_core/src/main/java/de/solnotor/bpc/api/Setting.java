package de.solnotor.bpc.api;

/** A named setting whose value is a JSON string. */
public class Setting {

    private final String name;
    private final String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Setting{name=" + name + ", value=" + value + "}";
    }
}
