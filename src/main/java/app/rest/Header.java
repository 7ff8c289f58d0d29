/*
 * Holds a header's name and value in public final fields that the getters also return; neither
 * value is checked for null.
 */
package app.rest;

/**
 * One HTTP header; immutable.
 */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
