package io.obronor.ingest.content.compliance;

import io.skylite.ResourceNotFoundException;
import io.skylite.common.action.ActionListener;
import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.cluster.ClusterStateUpdateTask;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stores and removes named compliance policies in the {@link CompliancePolicyMetadata} custom
 * through cluster-state updates. Both calls return at once; the listener hears the outcome.
 */
public class CompliancePolicyService {

    private final ClusterService clusterService;

    public CompliancePolicyService(final ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /** Creates or replaces the named policy; the listener gets true once the new state is applied. */
    public void putPolicy(final String name, final CompliancePolicyDefinition definition, final ActionListener<Boolean> listener) {
        update("put-compliance-policy [" + name + "]", listener, policies -> policies.put(name, definition));
    }

    /** Removes the named policy; an unknown name fails with a not-found error, as a GET of it does. */
    public void deletePolicy(final String name, final ActionListener<Boolean> listener) {
        update("delete-compliance-policy [" + name + "]", listener, policies -> {
            if (policies.remove(name) == null) {
                throw new ResourceNotFoundException("compliance policy [" + name + "] not found");
            }
        });
    }

    private void update(
        final String source,
        final ActionListener<Boolean> listener,
        final Consumer<Map<String, CompliancePolicyDefinition>> change
    ) {
        clusterService.submitStateUpdateTask(source, new ClusterStateUpdateTask() {
            @Override
            public ClusterState execute(final ClusterState current) {
                CompliancePolicyMetadata md = (CompliancePolicyMetadata) current.metadata().custom(CompliancePolicyMetadata.TYPE);
                Map<String, CompliancePolicyDefinition> policies = new HashMap<>(md == null ? Map.of() : md.getPolicies());
                change.accept(policies);
                Metadata.Builder metadata = Metadata.builder(current.metadata());
                // The custom is dropped with its last policy, so an empty one is never stored.
                if (policies.isEmpty()) {
                    metadata.removeCustom(CompliancePolicyMetadata.TYPE);
                } else {
                    metadata.putCustom(CompliancePolicyMetadata.TYPE, new CompliancePolicyMetadata(policies));
                }
                return ClusterState.builder(current).metadata(metadata.build()).build();
            }

            @Override
            public void onFailure(final String source, final Exception e) {
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(final String source, final ClusterState oldState, final ClusterState newState) {
                listener.onResponse(true);
            }
        });
    }
}
