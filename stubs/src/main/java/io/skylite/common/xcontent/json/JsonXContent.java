/* Stand-in for the host node API (no registry serves it): JSON content over Jackson. */
package io.skylite.common.xcontent.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import io.skylite.core.xcontent.DeprecationHandler;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * JSON content built on one shared Jackson factory whose string-length limit is raised to
 * Integer.MAX_VALUE, so long strings are not rejected; all three createParser overloads ignore the
 * DeprecationHandler argument.
 */
public final class JsonXContent implements XContent {
    public static final JsonXContent jsonXContent = new JsonXContent();

    static final JsonFactory FACTORY = JsonFactory.builder()
        .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build())
        .build();

    private JsonXContent() {}

    public static XContentBuilder contentBuilder() throws IOException {
        return XContentBuilder.builder(jsonXContent);
    }

    public JsonFactory factory() {
        return FACTORY;
    }

    @Override
    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, String content) throws IOException {
        return new JsonXContentParser(registry, FACTORY.createParser(content));
    }

    @Override
    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, InputStream content) throws IOException {
        return new JsonXContentParser(registry, FACTORY.createParser(content));
    }

    @Override
    public XContentParser createParser(NamedXContentRegistry registry, DeprecationHandler handler, byte[] content) throws IOException {
        return new JsonXContentParser(registry, FACTORY.createParser(content));
    }
}
