/* Stand-in for the host node API (no registry serves it): the content types the node speaks (JSON only). */
package io.skylite.common.xcontent;

import io.skylite.common.xcontent.json.JsonXContent;
import io.skylite.core.xcontent.XContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public enum XContentType {
    JSON;

    public XContent xContent() {
        return JsonXContent.jsonXContent;
    }

    public XContentBuilder contentBuilder() throws IOException {
        return XContentBuilder.builder(xContent());
    }
}
