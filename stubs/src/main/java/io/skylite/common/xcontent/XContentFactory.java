/* Stand-in for the host node API (no registry serves it). */
package io.skylite.common.xcontent;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public final class XContentFactory {
    private XContentFactory() {}

    public static XContentBuilder jsonBuilder() throws IOException {
        return XContentType.JSON.contentBuilder();
    }
}
