/* Stand-in for the host node API (no registry serves it): the node-wide service other modules use to fetch content by URI. */
package io.skylite.core.content;

import java.io.IOException;
import java.net.URI;

public interface ContentReferenceService {
    boolean supports(URI uri);

    ResolvedContent fetch(URI uri, long maxBytes) throws IOException;

    record ResolvedContent(byte[] data, String mimeType) {
    }
}
