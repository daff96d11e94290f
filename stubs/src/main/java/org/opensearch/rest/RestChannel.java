/* Stand-in for the host node API (no registry serves it): where a handler sends its one response. */
package org.opensearch.rest;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public interface RestChannel {
    XContentBuilder newBuilder() throws IOException;

    void sendResponse(RestResponse response);
}
