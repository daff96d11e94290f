/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ingest.SimulatePipelineRequest;
import io.skylite.core.action.ingest.SimulatePipelineResponse;

public interface ClusterAdminClient {
    void simulatePipeline(SimulatePipelineRequest request, ActionListener<SimulatePipelineResponse> listener);
}
