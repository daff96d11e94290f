/* Stand-in for the host node API (no registry serves it). */
package org.opensearch.rest;

import io.skylite.core.rest.RestStatus;

public abstract class RestResponse {
    public abstract RestStatus status();

    public abstract String contentType();

    public abstract byte[] content();
}
