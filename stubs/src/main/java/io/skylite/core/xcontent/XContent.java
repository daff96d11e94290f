/* Stand-in for the host node API (no registry serves it): a content format that makes parsers. */
package io.skylite.core.xcontent;

import java.io.IOException;
import java.io.InputStream;

public interface XContent {
    XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, String content) throws IOException;

    XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, InputStream content) throws IOException;

    default XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, byte[] content) throws IOException {
        return createParser(registry, handler, new java.io.ByteArrayInputStream(content));
    }
}
