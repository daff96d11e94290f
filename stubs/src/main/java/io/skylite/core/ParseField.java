/* Stand-in for the host node API (no registry serves it): a field name. */
package io.skylite.core;

public class ParseField {
    private final String name;

    public ParseField(String name) {
        this.name = name;
    }
}
