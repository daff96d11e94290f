/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.xcontent;

import java.io.IOException;
import java.util.Map;

public interface ToXContent {
    Params EMPTY_PARAMS = new MapParams(Map.of());

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;

    default boolean isFragment() {
        return true;
    }

    interface Params {
        String param(String key);

        default String param(String key, String defaultValue) {
            String v = param(key);
            return v == null ? defaultValue : v;
        }
    }

    class MapParams implements Params {
        private final Map<String, String> params;

        public MapParams(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public String param(String key) {
            return params.get(key);
        }
    }
}
