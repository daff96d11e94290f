/* Stand-in for the host node API (no registry serves it): a plugin that contributes search request extensions. */
package io.obronor.plugins;

import io.skylite.core.common.CheckedFunction;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.search.SearchExtBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;

public interface SearchPlugin {
    default List<SearchExtSpec<?>> getSearchExts() {
        return List.of();
    }

    /** A named ext section: how to read it from a stream and how to parse it from JSON. */
    final class SearchExtSpec<T extends SearchExtBuilder> {
        private final String name;
        private final Writeable.Reader<? extends T> reader;
        private final CheckedFunction<XContentParser, T, IOException> parser;

        public SearchExtSpec(String name, Writeable.Reader<? extends T> reader, CheckedFunction<XContentParser, T, IOException> parser) {
            this.name = name;
            this.reader = reader;
            this.parser = parser;
        }

        public String getName() {
            return name;
        }

        public CheckedFunction<XContentParser, T, IOException> getParser() {
            return parser;
        }
    }
}
