/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.xcontent;

import io.skylite.common.xcontent.XContentType;

public final class MediaTypeRegistry {
    public static final XContentType JSON = XContentType.JSON;

    private MediaTypeRegistry() {}
}
