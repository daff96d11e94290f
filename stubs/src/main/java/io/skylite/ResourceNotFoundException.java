/* Stand-in for the host node API (no registry serves it): answers 404. */
package io.skylite;

import io.skylite.core.rest.RestStatus;

public class ResourceNotFoundException extends SkyliteStatusException {
    public ResourceNotFoundException(String msg, Object... args) {
        super(msg, RestStatus.NOT_FOUND);
    }
}
