/* Stand-in for the host node API (no registry serves it): named parsers for pluggable sections. */
package io.skylite.core.xcontent;

import io.skylite.core.ParseField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NamedXContentRegistry {
    public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry(List.of());

    private final List<Entry> entries;

    public NamedXContentRegistry(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    @FunctionalInterface
    public interface ContextParser {
        Object parse(XContentParser parser) throws IOException;
    }

    public static class Entry {
        public final Class<?> categoryClass;
        public final ParseField name;
        public final ContextParser parser;

        public Entry(Class<?> categoryClass, ParseField name, ContextParser parser) {
            this.categoryClass = categoryClass;
            this.name = name;
            this.parser = parser;
        }
    }
}
