/* Stand-in for the host node API (no registry serves it): a plugin that contributes ingest processors. */
package io.skylite.core.plugins;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.IngestProcessor;

import java.util.Map;

public interface IngestPlugin {
    default Map<String, AbstractProcessor.Factory<?>> getProcessors(IngestProcessor.Parameters parameters) {
        return Map.of();
    }
}
