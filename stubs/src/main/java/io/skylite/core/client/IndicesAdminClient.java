/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.client;

import io.skylite.core.action.ActionFuture;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsResponse;
import io.skylite.core.action.admin.indices.mapping.put.PutMappingRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

public interface IndicesAdminClient {
    ActionFuture<IndicesExistsResponse> exists(IndicesExistsRequest request);

    ActionFuture<AcknowledgedResponse> create(CreateIndexRequest request);

    ActionFuture<AcknowledgedResponse> putMapping(PutMappingRequest request);

    ActionFuture<AcknowledgedResponse> refresh(RefreshRequest request);
}
