/* Stand-in for the host node API (no registry serves it): readers for named writeables by category and name. */
package io.skylite.core.common.io.stream;

import java.util.ArrayList;
import java.util.List;

public class NamedWriteableRegistry {
    private final List<Entry> entries;

    public NamedWriteableRegistry(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public static class Entry {
        public final Class<?> categoryClass;
        public final String name;
        public final Writeable.Reader<?> reader;

        public <T> Entry(Class<T> categoryClass, String name, Writeable.Reader<? extends T> reader) {
            this.categoryClass = categoryClass;
            this.name = name;
            this.reader = reader;
        }
    }
}
