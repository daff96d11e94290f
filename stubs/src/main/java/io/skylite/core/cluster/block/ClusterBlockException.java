/* Stand-in for the host node API (no registry serves it): a request refused by a cluster block; answers 403. */
package io.skylite.core.cluster.block;

import io.skylite.SkyliteStatusException;
import io.skylite.core.rest.RestStatus;

public class ClusterBlockException extends SkyliteStatusException {
    public ClusterBlockException(String msg) {
        super(msg, RestStatus.FORBIDDEN);
    }
}
