/* Stand-in for the host node API (no registry serves it): a REST request with its path parameters, query parameters, headers and body. */
package io.skylite.core.rest;

import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesArray;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RestRequest {
    public enum Method { GET, POST, PUT, DELETE, HEAD }

    private final Method method;
    private final String path;
    private final Map<String, String> params;
    private final Map<String, List<String>> headers;
    private final byte[] content;
    private final NamedXContentRegistry registry;

    public RestRequest(NamedXContentRegistry registry, Method method, String path, Map<String, String> params,
                       Map<String, List<String>> headers, byte[] content) {
        this.registry = registry;
        this.method = method;
        this.path = path;
        this.params = new HashMap<>(params);
        this.headers = new HashMap<>();
        headers.forEach((k, v) -> this.headers.put(k.toLowerCase(Locale.ROOT), v));
        this.content = content == null ? new byte[0] : content;
    }

    public NamedXContentRegistry getXContentRegistry() {
        return registry;
    }

    public Method method() {
        return method;
    }

    public String param(String key) {
        return params.get(key);
    }

    public String param(String key, String defaultValue) {
        String v = params.get(key);
        return v == null ? defaultValue : v;
    }

    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public boolean hasContent() {
        return content.length > 0;
    }

    public BytesReference content() {
        return new BytesArray(content);
    }

    /** The media type of the body as the client sent it in Content-Type. */
    public String contentType() {
        return header("Content-Type");
    }

    public XContentParser contentParser() throws IOException {
        if (!hasContent()) {
            throw new IllegalArgumentException("request body is required");
        }
        return XContentType.JSON.xContent().createParser(registry, LoggingDeprecationHandler.INSTANCE, content);
    }
}
