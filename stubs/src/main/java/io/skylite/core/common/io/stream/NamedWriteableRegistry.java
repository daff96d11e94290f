/* Stand-in for the host node API (no registry serves it): readers for named writeables by category and name. */
package io.skylite.core.common.io.stream;

import java.util.ArrayList;
import java.util.List;

public class NamedWriteableRegistry {
    private final List<Entry> entries;

    public NamedWriteableRegistry(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    public <T> Writeable.Reader<? extends T> getReader(Class<T> category, String name) {
        for (Entry e : entries) {
            if (e.categoryClass == category && e.name.equals(name)) {
                @SuppressWarnings("unchecked")
                Writeable.Reader<? extends T> r = (Writeable.Reader<? extends T>) e.reader;
                return r;
            }
        }
        throw new IllegalArgumentException("unknown named writeable [" + category.getName() + "][" + name + "]");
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
