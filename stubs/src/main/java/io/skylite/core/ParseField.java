/* Stand-in for the host node API (no registry serves it): a field name with its match rule. */
package io.skylite.core;

public class ParseField {
    private final String name;

    public ParseField(String name) {
        this.name = name;
    }

    public boolean match(String fieldName) {
        return name.equals(fieldName);
    }
}
