/* Stand-in for the host node API (no registry serves it): an exception that carries its REST status. */
package io.skylite;

import io.skylite.core.rest.RestStatus;

public class SkyliteStatusException extends RuntimeException {
    private final RestStatus status;

    public SkyliteStatusException(String msg, RestStatus status, Object... args) {
        super(msg);
        this.status = status;
    }

    public RestStatus status() {
        return status;
    }
}
